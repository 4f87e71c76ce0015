/*
 * Base row of the date strip. The constructor ties the row's click to its adapter, and subclasses
 * draw the day, month and weekday and recolor the row for the selected state.
 */
package us.talvotix.Utils.CustomHorizontalCalendar;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Date;

/**
 * Row of the date strip; a click is passed to the adapter's onDateItemHolderClick.
 */
public abstract class AbsDateItemHolder extends RecyclerView.ViewHolder {

    @SuppressWarnings("unchecked")
    public AbsDateItemHolder(View itemView, final AbsDateAdapter adapter) {
        super(itemView);
        // The adapter is raw, hence the suppressed unchecked warning; each click passes this
        // holder itself.
        itemView.setOnClickListener(v -> adapter.onDateItemHolderClick(this));
    }

    public abstract void updateDateItemView(boolean isDateSelected);

    protected abstract View getCurrentViewToAnimate();

    protected abstract void changeTextColor(boolean isDateSelected);

    protected abstract void changeDateIndicatorColor(boolean isDateSelected);

    public abstract void setDay(Date date);

    public abstract void setMonthName(Date date);

    public abstract void setDayName(Date date);
}
