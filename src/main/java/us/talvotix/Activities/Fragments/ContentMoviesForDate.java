/*
 * Shows the movie list for one day of the ContentMovies pager. newInstance stores a position and a
 * date in the arguments; onCreate reads them and passes them to MoviesController.getAdapter
 * together with this fragment. setValue switches the page between a progress bar, an empty logo
 * with a message, and the populated list. onResume calls it with true while loading, and
 * setAdapter and the STOP_MOVIES_UPDATE event call it with false.
 */
package us.talvotix.Activities.Fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import us.talvotix.Adapters.MoviesAllAdapter;
import us.talvotix.Controllers.MoviesController;
import us.talvotix.R;
import us.talvotix.Utils.MessageEvent;
import us.talvotix.Utils.TalvoTixSystem;

public class ContentMoviesForDate extends Fragment {
    private static final String DATE_PICKER_POSITION_KEY = "date_picker_position_key";
    private static final String DATE_PICKER_DATE_KEY = "date_picker_date_key";
    private long date;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView tvYouNeedSet;
    private ImageView ivLogo;
    private boolean isDarkTheme;
    private MoviesAllAdapter moviesAllAdapter;

    public ContentMoviesForDate() {
    }

    public static ContentMoviesForDate newInstance(int position, long date) {
        final Bundle args = new Bundle();
        args.putInt(DATE_PICKER_POSITION_KEY, position);
        args.putLong(DATE_PICKER_DATE_KEY, date);
        final ContentMoviesForDate fragment = new ContentMoviesForDate();
        fragment.setArguments(args);
        return fragment;
    }

    public long getDate() {
        return date;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values come from newInstance; -1 is used if a key is missing.
        int position = getArguments().getInt(DATE_PICKER_POSITION_KEY, -1);
        date = getArguments().getLong(DATE_PICKER_DATE_KEY, -1);
        // The theme is read once here and later used for the page background and the list divider.
        isDarkTheme = TalvoTixSystem.getInstance().chooseTheme() == R.style.AppTheme_BlackTheme;
        EventBus.getDefault().register(this);
        MoviesController.getInstance().getAdapter(position, this, date);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view_movies, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        tvYouNeedSet = (TextView) view.findViewById(R.id.tvYouNeedSet);
        ivLogo = (ImageView) view.findViewById(R.id.ivLogo);
        RelativeLayout rlListView = (RelativeLayout) view.findViewById(R.id.rlListView);
        rlListView.setBackgroundDrawable(getResources().getDrawable(isDarkTheme ? R.color.man_movie_details_background : R.color.woman_background));
        return view;
    }

    /**
     * The empty check is done on the calling thread, the view changes are posted to the UI thread,
     * and nothing happens when the fragment is detached. When empty and status is true, the
     * progress bar shows unless the ContentMovies spinner is up; when empty and status is false,
     * the logo and message show instead.
     */
    private void setValue(boolean status) {
        boolean isEmpty = moviesAllAdapter == null || moviesAllAdapter.getCount() == 0;
        if (isAdded() && getActivity() != null) getActivity().runOnUiThread(() -> {
            if (isEmpty) {
                progressBar.setVisibility(ContentMovies.getStatusShowSpinner() ? View.GONE : status ? View.VISIBLE : View.GONE);
                listView.setVisibility(View.GONE);
                ivLogo.setVisibility(status ? View.GONE : View.VISIBLE);
                tvYouNeedSet.setVisibility(status ? View.GONE : View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                ivLogo.setVisibility(View.GONE);
                tvYouNeedSet.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                listView.setDivider(getResources().getDrawable(isDarkTheme ? R.color.man_movie_details_background : R.drawable.divider_gray));
                listView.setDividerHeight(1);
                listView.setVerticalScrollBarEnabled(false);
                // setAdapter resets the list's scroll position, so the state is saved first and
                // restored afterwards.
                Parcelable state = listView.onSaveInstanceState();
                listView.setAdapter(moviesAllAdapter);
                listView.onRestoreInstanceState(state);
            }
        });
    }

    private void showProgress(boolean status) {
    }

    public void onEvent(final MessageEvent messageEvent) {
        // Loading has ended, so an empty page switches from the progress bar to the logo and
        // message.
        if ("STOP_MOVIES_UPDATE".equals(messageEvent.message)) setValue(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // true marks the page as loading, which shows the progress bar while there is no data.
        setValue(true);
    }

    public void setAdapter(MoviesAllAdapter adapter) {
        // The adapter is stored first so that setValue's empty check sees it.
        moviesAllAdapter = adapter;
        setValue(false);
    }
}
