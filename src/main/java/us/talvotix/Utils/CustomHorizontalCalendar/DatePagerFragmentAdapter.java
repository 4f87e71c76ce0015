package us.talvotix.Utils.CustomHorizontalCalendar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per day of the date adapter; subclasses build the page for a position and date.
 */
public abstract class DatePagerFragmentAdapter extends FragmentStatePagerAdapter {
    private final AbsDateAdapter dateAdapter;

    public DatePagerFragmentAdapter(FragmentManager fm, AbsDateAdapter dateAdapter) {
        super(fm);
        this.dateAdapter = dateAdapter;
    }

    /**
     * Called by getItem with the day's date in epoch milliseconds; position is the same index as
     * in the date adapter.
     */
    protected abstract Fragment getFragment(int position, long date);

    @Override
    public Fragment getItem(int position) {
        return getFragment(position, dateAdapter.getItem(position).getDate().getTime());
    }

    @Override
    public int getCount() {
        // The page count follows the date strip, so a change in its items also needs
        // notifyDataSetChanged on this adapter.
        return dateAdapter.getItemCount();
    }
}
