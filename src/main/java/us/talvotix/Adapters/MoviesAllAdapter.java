/*
 * Shows the movies stored for one day as rows with a poster, title, run time and interested count,
 * and lets the user open details, play a trailer or mark interest. The constructor turns the day's
 * millisecond timestamp into a date string and loads that day's movies once. getView binds each
 * row through a cached ViewHolder and rewires its listeners on every bind. Interest changes go
 * through TalvoTixSystem and are drawn by setInterestedState. A long press on the interest toggle
 * opens the dialog built in interestedForAllTime.
 */
package us.talvotix.Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import us.talvotix.Activities.MovieDetailsActivity;
import us.talvotix.Activities.MoviesActivity;
import us.talvotix.Activities.YoutubeActivity;
import us.talvotix.Database.Constants;
import us.talvotix.Database.DatesModel;
import us.talvotix.Database.MoviesModel;
import us.talvotix.R;
import us.talvotix.Utils.ImageLoaderSystem;
import us.talvotix.Utils.TalvoTixSystem;

public class MoviesAllAdapter extends BaseAdapter {

    /**
     * Loaded once in the constructor and read by getCount, getItem and getView; nothing in this
     * class reloads it, so showing new data needs a new adapter.
     */
    private ArrayList<MoviesModel> allFilmsForThisDate;
    /**
     * Turns date into the string key used by the MoviesModel and DatesModel lookups; the
     * constructor, getView and both interest handlers use this same formatter, so their keys
     * match.
     */
    private SimpleDateFormat simpleDateFormat = Constants.getSimpleDateFormat();
    /**
     * Day being shown, in milliseconds since the epoch; it is also passed to MovieDetailsActivity
     * and to TalvoTixSystem when interest changes.
     */
    private long date;
    private ImageLoader imageLoader;
    /**
     * Checked once here, so rows keep the title color and background chosen at construction even
     * if the theme setting changes later.
     */
    private final boolean isDarkTheme;

    /**
     * MoviesModel must return a non-null list, since getCount reads its size directly.
     */
    public MoviesAllAdapter(long _date) {
        date = _date;
        imageLoader = ImageLoaderSystem.getInstance();
        String dateForDatabase = simpleDateFormat.format(new Date(date));
        allFilmsForThisDate = MoviesModel.getMoviesFromDate(dateForDatabase);
        isDarkTheme = TalvoTixSystem.getInstance().chooseTheme() == R.style.AppTheme_BlackTheme;
    }

    @Override
    public int getCount() {
        return allFilmsForThisDate.size();
    }

    @Override
    public Object getItem(int i) {
        return allFilmsForThisDate.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Caches a row's views, its Resources and the parent list; the parent later supplies the
     * Context for the long-press dialog.
     */
    static class ViewHolder {

        private Resources res;
        public ViewGroup parent;
        private RelativeLayout rlItemFilm;
        private ImageView ivManBackground;
        private ImageView ivShadow;
        private ImageView ivPosterFilm;
        private ImageView ivVisibleButtonInterested;
        private TextView tvButtonTitle;
        private TextView tvTitle;
        private TextView tvRunTime;
        private TextView tvPeopleCount;
        private ToggleButton tbButtonInterested;
        private ImageButton btnYoutube;
        private ImageButton dummyYoutube;

        private ViewHolder() {}
    }

    @Override
    public View getView(int i, View rowView, final ViewGroup viewGroup) {

        final ViewHolder holder;
        final MoviesModel moviesModel = allFilmsForThisDate.get(i);


        if (rowView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.item_all_movies_adapter, null, false);
            holder = new ViewHolder();
            holder.res = viewGroup.getContext().getResources();
            holder.parent = viewGroup;
            holder.tbButtonInterested = (ToggleButton) rowView.findViewById(R.id.tbButtonInterested);
            holder.ivVisibleButtonInterested = (ImageView) rowView.findViewById(R.id.ivVisibleButtonInterested);
            holder.ivManBackground = (ImageView) rowView.findViewById(R.id.ivManBackground);
            holder.tvButtonTitle = (TextView) rowView.findViewById(R.id.tvButtonTitle);
            holder.tvTitle = (TextView) rowView.findViewById(R.id.tvTitle);
            holder.tvPeopleCount = (TextView) rowView.findViewById(R.id.tvPeopleCount);
            holder.rlItemFilm = (RelativeLayout) rowView.findViewById(R.id.rlItemFilm);
            holder.ivShadow = (ImageView) rowView.findViewById(R.id.ivShadow);
            holder.tvRunTime = (TextView) rowView.findViewById(R.id.tvRunTime);
            holder.ivPosterFilm = (ImageView) rowView.findViewById(R.id.ivPosterFilm);
            // The poster is reset to transparent on both fresh and recycled rows before the async
            // load, so a reused row does not show the previous movie's poster, and a movie without
            // an image URI stays blank.
            holder.ivPosterFilm.setImageDrawable(holder.res.getDrawable(android.R.color.transparent));
            holder.btnYoutube = (ImageButton) rowView.findViewById(R.id.btnYoutube);
            holder.dummyYoutube = (ImageButton) rowView.findViewById(R.id.dummyYoutube);
            holder.tvTitle.setTextColor(holder.res.getColor(isDarkTheme? R.color.man_movie_title : R.color._333333));
            holder.ivManBackground.setVisibility(isDarkTheme ? View.VISIBLE : View.GONE);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
            holder.ivPosterFilm.setImageDrawable(holder.res.getDrawable(android.R.color.transparent));
        }

        holder.dummyYoutube.setVisibility(TextUtils.isEmpty(moviesModel.getTrailerUri()) ? View.GONE : View.VISIBLE);
        // btnYoutube is hidden for a movie without a trailer, so a recycled row keeps no button and
        // no listener of an earlier movie.
        if (!TextUtils.isEmpty(moviesModel.getTrailerUri())) {
            holder.btnYoutube.setVisibility(View.VISIBLE);
            holder.btnYoutube.setOnClickListener(clickView -> {
                // Trailer counters are reset before each launch; NO_HISTORY keeps the player
                // activity off the back stack once the user leaves it.
                YoutubeActivity.setAllCounterToNull();
                Intent intent = new Intent(viewGroup.getContext(), YoutubeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra("TRAILER_URI", moviesModel.getTrailerUri());
                viewGroup.getContext().startActivity(intent);
            });

        } else {
            holder.btnYoutube.setVisibility(View.GONE);
        }

        // Replaced on every bind so it acts on this row's moviesModel rather than the one a
        // recycled row last showed. Any change of checked state records interest with the flag
        // true, and the row is styled from the returned result. When that result is interested and
        // DatesModel reports people interested on this day, tab 1 shows its icon.
        holder.tbButtonInterested.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The long is boxed as a Number, which SimpleDateFormat treats as milliseconds, so
            // this gives the same key as format(new Date(date)).
            String dateForFilm = simpleDateFormat.format(date);
            boolean isInterested = TalvoTixSystem.setInterestedMovie(moviesModel.getRootId(), date, true);
            setInterestedState(holder, isInterested);
            if (isInterested && DatesModel.isPeopleInterested(dateForFilm, moviesModel.getRootId())) {
                MoviesActivity.setTabsIconVisible(1, true);
            }
        });


        // The dialog opens only for movies with a root id; returning true consumes the long press,
        // so no click follows it.
        holder.tbButtonInterested.setOnLongClickListener(clickView -> {
            if (!TextUtils.isEmpty(moviesModel.getRootId()))
                interestedForAllTime(holder, moviesModel.getRootId(), date);
            return true;
        });

        holder.rlItemFilm.setOnClickListener(clickView -> {
            Intent intent = new Intent(viewGroup.getContext(), MovieDetailsActivity.class);
            intent.putExtra("DETAILS_FOR_FILM", moviesModel.getRootId());
            intent.putExtra("DATE_FOR_FILM", date);
            viewGroup.getContext().startActivity(intent);
        });

        // Titles over 41 characters are cut to 38 characters plus an ellipsis. For example, a
        // 50-character title becomes 41 characters, while a title of exactly 41 characters is kept
        // whole.
        String title = moviesModel.getTitleMovie();
        if (title.length() > 41)
            title = title.substring(0, 38) + "...";

        // If there is no DatesModel for this movie and day, the row shows not interested and a
        // count of 0. Otherwise it shows the stored flag and people count; for example, 5 people
        // gives "5 " followed by the interested string.
        DatesModel datesModel = DatesModel.getModelForMovie(simpleDateFormat.format(new Date(date)), moviesModel.getRootId());
        boolean isInterested = datesModel != null && datesModel.isInterested() ? true : false;
        setInterestedState(holder, isInterested);
        String peopleCount = (datesModel == null ? "0" : String.valueOf(datesModel.getPeople())) + " " + holder.res.getString(R.string.interested);


        holder.tvTitle.setText(title);
        holder.tvRunTime.setText(moviesModel.getRunTime());
        holder.tvPeopleCount.setText(peopleCount);


        String imageUrl = moviesModel.getImageUri();
        // The poster loads only when an image URI exists; otherwise the transparent placeholder
        // set above stays.
        if (!TextUtils.isEmpty(moviesModel.getImageUri()))
            imageLoader.displayImage(imageUrl, holder.ivPosterFilm);

        return rowView;
    }

    /**
     * Only the visuals change here; the toggle's checked state is left alone. The shadow goes
     * INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private void setInterestedState(ViewHolder holder, Boolean isChecked) {
        if (isChecked) {
            holder.tvButtonTitle.setTextColor(holder.res.getColor(R.color.white));
            holder.ivVisibleButtonInterested.setBackgroundDrawable(holder.res.getDrawable(R.drawable.button_orange_gray_on));
            holder.ivShadow.setVisibility(View.VISIBLE);
        } else {
            holder.tvButtonTitle.setTextColor(holder.res.getColor(R.color._666666));
            holder.ivVisibleButtonInterested.setBackgroundDrawable(holder.res.getDrawable(R.drawable.button_empty_999999));
            holder.ivShadow.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Does nothing when no DatesModel exists for this movie and day. Otherwise the dialog offers
     * the opposite of the current flag. OK records interest with the flag false and restyles the
     * row from the result. It shows tab 1's icon only when the movie started not interested and
     * people are now interested, then passes the starting state to setInterestedFor14days.
     */
    private void interestedForAllTime(final ViewHolder holder, final String rootId, final long date) {
        String title = null;
        String message = null;
        final DatesModel datesModel = DatesModel.getModelForMovie(simpleDateFormat.format(new Date(date)), rootId);

        if (datesModel != null) {

            // Captured before the dialog opens, so the OK handler acts on the state the user saw
            // at that moment.
            final boolean startValue = datesModel.isInterested();

            if (startValue) {
                title = holder.res.getString(R.string.not_interested_all_time);
                message = holder.res.getString(R.string.not_interested_all_time_message);
            } else {
                title = holder.res.getString(R.string.interested_all_time);
                message = holder.res.getString(R.string.interested_all_time_message);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(holder.parent.getContext());

            builder.setTitle(title);
            builder.setMessage(message);

            builder.setPositiveButton(holder.res.getString(R.string.OK), (di, which) -> {
                setInterestedState(holder, TalvoTixSystem.setInterestedMovie(rootId, date, false));
                String dateForFilm = simpleDateFormat.format(date);
                if (!startValue && DatesModel.isPeopleInterested(dateForFilm, rootId)) {
                    MoviesActivity.setTabsIconVisible(1, true);
                }

                TalvoTixSystem.setInterestedFor14days(rootId, startValue);

            });

            builder.setNegativeButton(holder.res.getString(R.string.CANCEL), (di, which) -> di.dismiss());

            AlertDialog dialog = builder.create();
            dialog.show();

            // The buttons are colored after show(), since AlertDialog creates them only when shown
            // and getButton returns null before that.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(holder.res.getColor(R.color.orange_accent));
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(holder.res.getColor(R.color.orange_accent));
        }
    }

}
