package us.talvotix.Utils.CustomHorizontalCalendar;

import android.support.v7.widget.RecyclerView;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter of the date strip: one DateItem per day from start up to, but not including, end, so
 * now..now+14 days gives the 14 days MoviesController keeps. selectedDate holds the selected
 * item's time in epoch milliseconds, -1 for none.
 */
public abstract class AbsDateAdapter<T extends AbsDateItemHolder> extends RecyclerView.Adapter<T> {

    public interface OnDateItemListener {
        void onDateItemClick(DateItem dateItem, int position);
    }

    protected final List<DateItem> dateItems = new ArrayList<>();
    protected long selectedDate = -1L;
    protected T selectedDateView;
    protected OnDateItemListener onDateItemListener;
    /** Played on the selected row when set; none by default. */
    protected Animation currentViewAnimation;

    public AbsDateAdapter(Date start, Date end) {
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        // Start is included and end excluded. If end is not after start, the strip is empty. Every
        // item keeps start's time of day.
        while (c.getTime().before(end)) {
            dateItems.add(new DateItem(c.getTime()));
            // Adds a calendar day, so the wall-clock time stays the same across a daylight-saving
            // change.
            c.add(Calendar.DATE, 1);
        }
    }

    public AbsDateAdapter(Date start, Date end, Date selected) {
        this(start, end);
        // Must equal an item's time to the millisecond; otherwise no day shows as selected.
        selectedDate = selected.getTime();
    }

    public abstract void onDateItemHolderClick(T dateItemHolder);

    public void setOnDateItemListener(OnDateItemListener onDateItemListener) {
        this.onDateItemListener = onDateItemListener;
    }

    public DateItem getItem(int position) {
        return dateItems.get(position);
    }

    @Override
    public int getItemCount() {
        return dateItems.size();
    }

    public boolean isDateSelected(DateItem dateItem) {
        return dateItem.getDate().getTime() == selectedDate;
    }

    /**
     * Position of the selected day, 0 if none is selected.
     */
    public int getCurrentPosition() {
        for (int i = 0; i < dateItems.size(); i++) {
            if (isDateSelected(dateItems.get(i))) {
                return i;
            }
        }
        // Also returned for the first day, so callers cannot tell "none" from position 0.
        return 0;
    }

    /**
     * Selects the day at position and rebinds the old and the new row.
     */
    public void setSelectedDate(int position) {
        // Read before selectedDate changes, so the old row can be rebound.
        int previous = getCurrentPosition();
        selectedDate = dateItems.get(position).getDate().getTime();
        notifyItemChanged(previous);
        notifyItemChanged(position);
    }

    public boolean hasCurrentViewAnimation() {
        return currentViewAnimation != null;
    }

    public Animation getCurrentViewAnimation() {
        return currentViewAnimation;
    }
}
