/*
 * Holds one day's date, fixed at construction, plus two image views that a row can attach and read
 * back later. The views are only stored here and stay null until set.
 */
package us.talvotix.Utils.CustomHorizontalCalendar;

import android.widget.ImageView;

import java.util.Date;

/**
 * One day of the date strip, with the interest icons of the row that last showed it.
 */
public class DateItem {
    private final Date date;
    /**
     * Both views belong to whichever row set them last.
     */
    private ImageView iv_movie_date_active_select;
    private ImageView iv_movie_date_select;

    public DateItem(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public ImageView getIv_movie_date_active_select() {
        return iv_movie_date_active_select;
    }

    public void setIv_movie_date_active_select(ImageView iv_movie_date_active_select) {
        this.iv_movie_date_active_select = iv_movie_date_active_select;
    }

    public ImageView getIv_movie_date_select() {
        return iv_movie_date_select;
    }

    public void setIv_movie_date_select(ImageView iv_movie_date_select) {
        this.iv_movie_date_select = iv_movie_date_select;
    }
}
