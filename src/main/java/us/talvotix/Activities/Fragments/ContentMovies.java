/*
 * Builds a DatesAdapter running from today to 14 days ahead and binds the DateRecyclerView to a
 * ViewPager whose pages are ContentMoviesForDate fragments. Both are rebuilt when the first shown
 * day has fallen behind today (onResume) or when an UPDATE_DATE event arrives. onCreate must run
 * before the view is built, since it sets system and fragmentActivity, which initMoviesPage reads.
 * The static keeper and spinner flag are shared across instances: showSpinner records the flag and
 * applies it to the current view if one exists, and onViewCreated applies the stored flag to each
 * new view.
 */
package us.talvotix.Activities.Fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.rspective.pagerdatepicker.view.RecyclerViewInsetDecoration;

import us.talvotix.Activities.ScrollInterceptorForViewPager;
import us.talvotix.Adapters.DatesAdapter;
import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.Constants;
import us.talvotix.Database.DatesModel;
import us.talvotix.R;
import us.talvotix.Utils.CustomHorizontalCalendar.DateItem;
import us.talvotix.Utils.CustomHorizontalCalendar.DatePagerFragmentAdapter;
import us.talvotix.Utils.CustomHorizontalCalendar.DateRecyclerView;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;

/**
 * Date strip over a pager of per-day movie lists, covering the 14 days from today. The most
 * recently created instance is reachable through static methods, so spinner state and adapter
 * refreshes can be pushed from outside the fragment.
 */
public class ContentMovies extends Fragment implements ScrollInterceptorForViewPager.InterceptTouch {

    private DateRecyclerView dateList;
    private ViewPager viewPager;
    private DatesAdapter datesAdapter;
    private DatePagerFragmentAdapter datePagerFragmentAdapter;
    private SimpleDateFormat simpleDateFormat = Constants.getSimpleDateFormat();
    private FragmentActivity fragmentActivity;
    /**
     * Always set to this instance, in both onCreate and onResume.
     */
    private ContentMovies contentMovies;
    private DateRecyclerView hideView;
    protected TalvoTixSystem system;
    private RelativeLayout rlSpinner;
    /**
     * Static, so a value set while no view exists is still applied later by onViewCreated.
     */
    private static boolean isShowSpinner = false;
    /**
     * Single slot holding the instance most recently created in onCreate, read by the static
     * methods below; onDestroy clears it only if it still points to the instance being destroyed.
     */
    private static ContentMovies[] contentMoviesKeeper = new ContentMovies[1];

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        system = TalvoTixSystem.getInstance();
        fragmentActivity = getActivity();
        EventBus.getDefault().register(this);
        contentMovies = this;
        contentMoviesKeeper[0] = contentMovies;
        ScrollInterceptorForViewPager.setInterceptor(this, fragmentActivity.getApplicationContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return initMoviesPage(inflater, container);
    }

    /**
     * The date strip gets the man-theme drawable when the default sex is MAN, and the woman
     * calendar colour for any other value.
     */
    private View initMoviesPage(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.movies_list_page, container, false);
        dateList = (DateRecyclerView) view.findViewById(R.id.date_list);
        Resources res = getResources();
        if (Constants.SEX.MAN.equals(system.getDefaultSex())) {
            dateList.setBackgroundDrawable(res.getDrawable(R.drawable.background_calendar_man_theme));
        } else {
            dateList.setBackgroundDrawable(res.getDrawable(R.color.woman_calendar_background));
        }
        dateList.setAdapter(getDatesAdapter());
        // If the inset decoration cannot be built, a need_restart toast is shown and the activity
        // is finished, but the view is still returned.
        try {
            dateList.addItemDecoration(new RecyclerViewInsetDecoration(fragmentActivity.getApplicationContext()));
        } catch (Exception e) {
            e.printStackTrace();
            TalvoTixSystem.getInstance().showToast(fragmentActivity.getString(R.string.need_restart), Toast.LENGTH_LONG);
            fragmentActivity.finish();
        }

        datePagerFragmentAdapter = createFragmentAdapter();
        viewPager = (ViewPager) view.findViewById(R.id.pagerAdapterFromMovies);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(datePagerFragmentAdapter);

        dateList.setPager(viewPager);
        dateList.setDatePickerListener(new DateRecyclerView.DatePickerListener() {
            @Override
            public void onDatePickerPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onDatePickerItemClick(DateItem item, int position) {
            }

            @Override
            public void onDatePickerPageSelected(int position) {
                // Each page change restores the view height the scroll interceptor may have
                // shrunk.
                ScrollInterceptorForViewPager.restoreViewHeight();
            }

            @Override
            public void onDatePickerPageStateChanged(int state) {
            }
        });
        hideView = dateList;
        // The date strip is the view the scroll animation collapses and restores.
        ScrollInterceptorForViewPager.setScrollAnimation(hideView);

        rlSpinner = (RelativeLayout) view.findViewById(R.id.rlSpinner);
        // Swallow touches while the spinner overlay is shown
        rlSpinner.setOnTouchListener((v, event) -> {
            return true;
        });
        return view;
    }


    private DatePagerFragmentAdapter createFragmentAdapter() {
        // Each pager position gets a fresh ContentMoviesForDate carrying that position and its
        // date as a long.
        return new DatePagerFragmentAdapter(getChildFragmentManager(), dateList.getDateAdapter()) {

            @Override
            protected Fragment getFragment(int position, long date) {
                return ContentMoviesForDate.newInstance(position, date);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The static slots let go of this fragment and its views, unless a newer instance holds them.
        if (contentMoviesKeeper[0] == this) {
            contentMoviesKeeper[0] = null;
            ScrollInterceptorForViewPager.setInterceptor(null, fragmentActivity);
            ScrollInterceptorForViewPager.setScrollAnimation(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // datesAdapter is never null here, because onCreateView has already run getDatesAdapter.
        contentMovies = this;
        Date date = new Date();
        String currentDay = simpleDateFormat.format(date);
        String showDay = simpleDateFormat.format(datesAdapter.getItem(0).getDate());
        // Both sides go through the same format, so the check works at that pattern's granularity.
        // Example: a strip built yesterday has yesterday as item 0, which is before today, so the
        // range and pages are rebuilt from today.
        if (checkOldTime(showDay, currentDay)) {
            clearBeforeDate();
            dateList.setAdapter(getDatesAdapter());
            // Rebuild the pages for the new date range
            datePagerFragmentAdapter = createFragmentAdapter();
            viewPager.setAdapter(datePagerFragmentAdapter);
        }
    }

    /**
     * Returns true only when value parses to a date strictly earlier than currentDay. An equal
     * day, or a failure to parse either string, gives false.
     */
    private boolean checkOldTime(String value, @NonNull String currentDay) {
        Date clearDate = null;
        Date todayDay = null;
        try {
            clearDate = simpleDateFormat.parse(value);
            todayDay = simpleDateFormat.parse(currentDay);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (clearDate != null && todayDay != null && clearDate.before(todayDay)) {
            return true;
        } else {
            return false;
        }
    }

    private void clearBeforeDate() {
        // The database pass runs on a new thread, so the UI thread is not blocked.
        new Thread(() -> {
            Date date = new Date();
            String currentDay = simpleDateFormat.format(date);
            List<DatesModel> models = DatesModel.getAll();
            // A null list is skipped; otherwise each stored model dated before today is removed.
            if (models != null)
                for (DatesModel model : models) {
                    if (checkOldTime(model.getDate(), currentDay)) {
                        // Before removal, an interested model gets an Errand of type
                        // SET_INTERESTED with its root id, its date and INTERESTED set to false.
                        if (model.isInterested()) {
                            HashMap<String, String> data = new HashMap<>();
                            data.put("ROOT_ID", model.getRootId());
                            data.put("DATE", model.getDate());
                            data.put("INTERESTED", String.valueOf(false));
                            new Errand(QueueManager.CallType.SET_INTERESTED, QueueManager.Action.DO_ALL, null, 0, data);
                        }
                        DatesModel.removeModel(model.getId());
                    }
                }
        }).start();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Viewed Movies")
                .putContentType("Movies")
                .putContentId("movies-01"));
        // Applies the spinner state recorded by showSpinner, which may have been set before this
        // view existed.
        int visibility = getStatusShowSpinner() ? View.VISIBLE : View.GONE;
        rlSpinner.setVisibility(visibility);
    }

    /**
     * Also replaces the datesAdapter field, so onResume, onEvent and updateDatesAdapter use the
     * newest adapter. Example: run on the 10th, the range is the 10th to the 24th, and the 10th is
     * selected.
     */
    private RecyclerView.Adapter getDatesAdapter() {
        Calendar c = Calendar.getInstance();
        Date minDate = c.getTime();
        c.add(Calendar.DATE, 14);
        Date maxDate = c.getTime();
        datesAdapter = new DatesAdapter(minDate, maxDate, minDate);
        return datesAdapter;
    }

    public void onEvent(MessageEvent messageEvent) {
        if ("CHANGE_INTERESTED".equals(messageEvent.message)) {
            // setSelectedDate is called for every index, then for the saved one, so the selection
            // ends where it started.
            int position = datesAdapter.getCurrentPosition();
            for (int i = 0; i < datesAdapter.getItemCount(); i++) {
                datesAdapter.setSelectedDate(i);
            }
            datesAdapter.setSelectedDate(position);
        }
        // Rebuilds the range around today, and the pages with it, but keeps the selected index. The
        // index therefore shifts to a different date if the day has changed.
        if ("UPDATE_DATE".equals(messageEvent.message)) {
            int position = datesAdapter.getCurrentPosition();
            dateList.setAdapter(getDatesAdapter());
            datePagerFragmentAdapter = createFragmentAdapter();
            viewPager.setAdapter(datePagerFragmentAdapter);
            // false moves the pager straight to the page, with no smooth-scroll animation.
            viewPager.setCurrentItem(position, false);
            datesAdapter.setSelectedDate(position);
            dateList.scrollToPosition(position);
        }
    }

    /**
     * Does nothing when no instance is registered or its adapter has not been built.
     */
    public static void updateDatesAdapter() {
        if (contentMoviesKeeper[0] != null && contentMoviesKeeper[0].datesAdapter != null)
            contentMoviesKeeper[0].datesAdapter.notifyDataSetChanged();
    }

    @Override
    public int getDefaultValue(Context context) {
        // Returns the contentMovies_valueInPixels dimension, with the fraction dropped by the int
        // cast.
        return (int) context.getResources().getDimension(R.dimen.contentMovies_valueInPixels);
    }

    /**
     * Class-level locking makes the write to the flag and the visibility update run as one step
     * with respect to the other synchronized accessors.
     */
    public static synchronized void showSpinner(boolean status) {
        setStatusShowSpinner(status);
        if (contentMoviesKeeper[0] != null && contentMoviesKeeper[0].rlSpinner != null) {
            int visibility = getStatusShowSpinner() ? View.VISIBLE : View.GONE;
            contentMoviesKeeper[0].rlSpinner.setVisibility(visibility);
        }
    }

    public synchronized static boolean getStatusShowSpinner() {
        return isShowSpinner;
    }

    public synchronized static void setStatusShowSpinner(boolean setStatus) {
        isShowSpinner = setStatus;
    }
}
