/*
 * Ties the strip and the pager together in both directions, but only when the adapter is an
 * AbsDateAdapter and a pager has been set. The two can be set in either order, since both handlers
 * check for null. A click moves the pager with animation, which fires onPageSelected and selects
 * the day, so the selection always follows the pager. Pager scroll and state events are only
 * forwarded.
 */
package us.talvotix.Utils.CustomHorizontalCalendar;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Horizontal date strip kept in step with a ViewPager of day pages: a click on a day moves the
 * pager, a page change selects and scrolls to its day. Both are forwarded to the listener.
 */
public class DateRecyclerView extends RecyclerView {

    public interface DatePickerListener {
        void onDatePickerItemClick(DateItem dateItem, int position);

        void onDatePickerPageSelected(int position);

        void onDatePickerPageStateChanged(int state);

        void onDatePickerPageScrolled(int position, float positionOffset, int positionOffsetPixels);
    }

    private AbsDateAdapter dateAdapter;
    private ViewPager pager;
    private DatePickerListener datePickerListener;

    public DateRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A layout manager given in XML is kept; otherwise the strip scrolls horizontally.
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter turns off the link to the pager.
        dateAdapter = adapter instanceof AbsDateAdapter ? (AbsDateAdapter) adapter : null;
        if (dateAdapter != null) {
            // Replaces whatever date listener the adapter had.
            dateAdapter.setOnDateItemListener((dateItem, position) -> {
                if (pager != null) {
                    // The resulting page change selects the day through onPageSelected below.
                    pager.setCurrentItem(position, true);
                }
                if (datePickerListener != null) {
                    datePickerListener.onDatePickerItemClick(dateItem, position);
                }
            });
        }
    }

    public AbsDateAdapter getDateAdapter() {
        return dateAdapter;
    }

    public void setDatePickerListener(DatePickerListener datePickerListener) {
        this.datePickerListener = datePickerListener;
    }

    public void setPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (datePickerListener != null) {
                    datePickerListener.onDatePickerPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Pages past the last day select nothing, but the listener still hears about them.
                if (dateAdapter != null && position < dateAdapter.getItemCount()) {
                    dateAdapter.setSelectedDate(position);
                    smoothScrollToPosition(position);
                }
                if (datePickerListener != null) {
                    datePickerListener.onDatePickerPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (datePickerListener != null) {
                    datePickerListener.onDatePickerPageStateChanged(state);
                }
            }
        });
    }
}
