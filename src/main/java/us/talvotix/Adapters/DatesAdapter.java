/*
 * Draws a horizontal strip of dates, between a start and end date from the base AbsDateAdapter, as
 * tiles showing day number, month and weekday. It tracks one selected tile. The selection is
 * stored as epoch milliseconds in selectedDate, with -1 meaning none, and the tile currently
 * showing it is kept in selectedDateView. Each tile also shows a marker when DatesModel reports
 * the day as an interested day, in an active style when selected and a plain one otherwise. Colors
 * follow the man or woman theme, read from the app's default sex during binding.
 */
package us.talvotix.Adapters;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import us.talvotix.Database.Constants;
import us.talvotix.Database.DatesModel;
import us.talvotix.R;
import us.talvotix.Utils.CustomHorizontalCalendar.AbsDateAdapter;
import us.talvotix.Utils.CustomHorizontalCalendar.AbsDateItemHolder;
import us.talvotix.Utils.CustomHorizontalCalendar.DateItem;
import us.talvotix.Utils.TalvoTixSystem;

public class DatesAdapter extends AbsDateAdapter<DatesAdapter.DateItemHolder> {

    /**
     * Used only to read the default sex that picks the theme.
     */
    private final TalvoTixSystem system = TalvoTixSystem.getInstance();

    public DatesAdapter(Date startRange, Date endRange) {
        super(startRange, endRange);
    }

    public DatesAdapter(Date startRange, Date endRange, Date selectedDate) {
        super(startRange, endRange, selectedDate);
    }

    @Override
    public DatesAdapter.DateItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View dateItemLayoutView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_date_bar, viewGroup, false);
        return new DateItemHolder(dateItemLayoutView, this);
    }

    @Override
    public void onDateItemHolderClick(DatesAdapter.DateItemHolder dateItemHolder) {
        // The listener is told first, with the tapped item and its position. After that, the
        // previously selected tile is drawn as unselected and the tapped one as selected.
        if (onDateItemListener != null) {
            onDateItemListener.onDateItemClick(getItem(dateItemHolder.getPosition()), dateItemHolder.getPosition());
        }

        // A stored selection may have no tile to redraw, so a null view is skipped.
        if (selectedDate != -1L) {
            if (selectedDateView != null) {
                selectedDateView.updateDateItemView(false);
            }
        }

        selectedDateView = dateItemHolder;
        // Selection is kept as the date's milliseconds rather than the position.
        selectedDate = dateItems.get(dateItemHolder.getPosition()).getDate().getTime();

        selectedDateView.updateDateItemView(true);
    }

    @Override
    public void onBindViewHolder(DatesAdapter.DateItemHolder dateItemHolder, int position) {
        final DateItem dateItem = dateItems.get(position);
        dateItemHolder.setDay(dateItem.getDate());
        dateItemHolder.setMonthName(dateItem.getDate());
        dateItemHolder.setDayName(dateItem.getDate());
        dateItemHolder.itemView.setSelected(true);
        // This must come before updateDateItemView below, which reads currentPosition to look up
        // the tile's date.
        dateItemHolder.setPosition(position);
        // This is static, so it is shared by every holder and adapter. Its value comes from the
        // most recent bind, and changeTextColor, called just below, reads it.
        isManTheme = (Constants.SEX.MAN.equals(system.getDefaultSex()));

        // The tile bound for the selected date becomes selectedDateView, so a later click can
        // return it to the unselected style.
        if (isDateSelected(dateItem)) {
            dateItemHolder.updateDateItemView(true);
            selectedDateView = dateItemHolder;
        } else {
            dateItemHolder.updateDateItemView(false);
        }

        final Resources resources = dateItemHolder.resources;
        // Only the tile background depends on the theme here; text colors are set through
        // updateDateItemView.
        if(isManTheme){
            dateItemHolder.rlDateItem.setBackgroundDrawable(resources.getDrawable(R.drawable.background_calendar_man_theme));
        }else{
            dateItemHolder.rlDateItem.setBackgroundDrawable(resources.getDrawable(R.color.woman_calendar_background));
        }
        // Hands the holder's two marker views to the DateItem, so code holding the item can reach
        // the tile's markers.
        dateItem.setIv_movie_date_active_select(dateItemHolder.iv_movie_date_active_select);
        dateItem.setIv_movie_date_select(dateItemHolder.iv_movie_date_select);
    }

    private static boolean isManTheme;
    /**
     * Caches one tile's child views and applies its selected or unselected look, including the
     * interested-day marker.
     */
    public static class DateItemHolder extends AbsDateItemHolder {
        /**
         * Taken from the tile view and used for every color and drawable lookup in this holder.
         */
        Resources resources;
        private DatesAdapter dateAdapter;
        private TextView tvDay;
        private TextView tvMonth;
        private TextView tvDayName;
        private RelativeLayout rlDateItem;
        private View viewDateIndicator;
        private ImageView iv_orange_background;
        private ImageView iv_movie_date_active_select;
        private ImageView iv_movie_date_select;
        /**
         * Set by setPosition during each bind and used by updateDateItemView to find this tile's
         * date.
         */
        int currentPosition;

        public DateItemHolder(View dateItemLayoutView, DatesAdapter dateAdapter) {
            super(dateItemLayoutView, dateAdapter);
            resources = dateItemLayoutView.getResources();
            this.dateAdapter = dateAdapter;
            this.tvDay = (TextView) dateItemLayoutView.findViewById(R.id.tv_date_picker_day);
            this.tvMonth = (TextView) dateItemLayoutView.findViewById(R.id.tv_date_picker_month_name);
            this.tvDayName = (TextView) dateItemLayoutView.findViewById(R.id.tv_date_picker_day_name);
            this.rlDateItem = (RelativeLayout) dateItemLayoutView.findViewById(R.id.rl_date_picker_item);
            this.viewDateIndicator = dateItemLayoutView.findViewById(R.id.view_date_indicator);
            this.iv_orange_background = (ImageView) dateItemLayoutView.findViewById(R.id.iv_orange_background);
            this.iv_movie_date_active_select = (ImageView) dateItemLayoutView.findViewById(R.id.iv_movie_date_active_select);
            this.iv_movie_date_select = (ImageView) dateItemLayoutView.findViewById(R.id.iv_movie_date_select);
        }

        @Override
        public void updateDateItemView(boolean isDateSelected) {
            changeTextColor(isDateSelected);
            changeDateIndicatorColor(isDateSelected);

            // Animation runs only when the adapter supplies one; selecting starts it, and
            // deselecting clears it.
            if (dateAdapter.hasCurrentViewAnimation()) {
                if (isDateSelected) {
                    getCurrentViewToAnimate().startAnimation(dateAdapter.getCurrentViewAnimation());
                } else {
                    getCurrentViewToAnimate().clearAnimation();
                }
            }
            final Date date = dateAdapter.getItem(currentPosition).getDate();
            // This asks the database on every redraw of the tile.
            final boolean interestedDay = DatesModel.getInterestedDay(date);
            // An interested day shows the active marker when selected and the plain marker
            // otherwise. Other days hide both, the active one as INVISIBLE so it keeps its space.
            if(interestedDay) {
                    if (isDateSelected) {
                        iv_movie_date_active_select.setVisibility(View.VISIBLE);
                        iv_movie_date_select.setVisibility(View.GONE);
                    } else {
                        iv_movie_date_active_select.setVisibility(View.GONE);
                        iv_movie_date_select.setVisibility(View.VISIBLE);
                    }
            }else{
                iv_movie_date_active_select.setVisibility(View.INVISIBLE);
                iv_movie_date_select.setVisibility(View.GONE);
            }
        }

        @Override
        protected View getCurrentViewToAnimate() {
            return null;
        }

        @Override
        protected void changeTextColor(boolean isDateSelected) {
            final int whiteColor = resources.getColor(R.color.white);
            final int orange = resources.getColor(R.color.primary_orange);
            final int blackColor = resources.getColor(R.color.black);
            final int cccccc = resources.getColor(R.color.CCCCCC);
            final int _999999 = resources.getColor(R.color._999999);
            if (isDateSelected) {
                tvDay.setTextColor(whiteColor);
                tvDay.setTypeface(null, Typeface.NORMAL);
                tvMonth.setTextColor(orange);
                tvDayName.setTextColor(whiteColor);
                iv_orange_background.setVisibility(View.VISIBLE);
            } else {
                tvDay.setTextColor(blackColor);
                tvDay.setTypeface(null, Typeface.NORMAL);
                tvMonth.setTextColor(blackColor);
                tvDayName.setTextColor(blackColor);
                iv_orange_background.setVisibility(View.INVISIBLE);

                if(isManTheme){
                    tvDay.setTextColor(cccccc);
                    tvMonth.setTextColor(_999999);
                    tvDayName.setTextColor(cccccc);
                }

            }
        }

        @Override
        public void setDay(Date date) {
            // The "d" pattern gives the day of month without a leading zero, so the fifth shows as
            // "5".
            final String day = new SimpleDateFormat("d", Locale.US).format(date);
            tvDay.setText(day);
        }

        @Override
        public void setMonthName(Date date) {
            // "MMM" gives the three-letter English month abbreviation, shown in capitals.
            final String month = new SimpleDateFormat("MMM", Locale.US).format(date).toUpperCase(Locale.US);
            tvMonth.setText(month);
        }

        @Override
        public void setDayName(Date date) {
            // "EEEE" gives the full English weekday name, shown in capitals such as "MONDAY".
            final String dayName = new SimpleDateFormat("EEEE", Locale.US).format(date).toUpperCase(Locale.US);
            tvDayName.setText(dayName);
        }

        @Override
        protected void changeDateIndicatorColor(boolean isDateSelected) {
            // The indicator is set transparent whatever isDateSelected is.
            viewDateIndicator.setBackgroundResource(android.R.color.transparent);
        }

        public void setPosition(int i) {
            currentPosition = i;
        }
    }
}
