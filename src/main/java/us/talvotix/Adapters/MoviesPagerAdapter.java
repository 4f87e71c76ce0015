/*
 * Supplies the three tabs of a ViewPager: position 0 is the movies fragment, 1 is mates and 2 is
 * chat, each with a localized title from the activity's resources.
 */
package us.talvotix.Adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import us.talvotix.Activities.Fragments.ContentChat;
import us.talvotix.Activities.Fragments.ContentMates;
import us.talvotix.Activities.Fragments.ContentMovies;
import us.talvotix.R;

public class MoviesPagerAdapter extends FragmentStatePagerAdapter {

    private final static int numberOfTabs = 3;
    private final Activity activity;

    public MoviesPagerAdapter(FragmentManager fm, Activity activity) {
        super(fm);
        this.activity = activity;
    }

    /**
     * Builds a new fragment on each call; FragmentStatePagerAdapter calls this only when it holds
     * no fragment for the position. Any position outside 0 to 2 falls back to ContentMovies.
     */
    @Override
    public Fragment getItem(int i) {
        Fragment fragment;
        switch (i) {
            case 0:
                fragment = new ContentMovies();
                break;
            case 1:
                fragment = new ContentMates();
                break;
            case 2:
                fragment = new ContentChat();
                break;
            default:
                fragment = new ContentMovies();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return numberOfTabs;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0 to 2 get an empty title.
        String title = "";
        switch (position){
            case 0:
                title = activity.getResources().getString(R.string.movies);
                break;
            case 1:
                title = activity.getResources().getString(R.string.mates);
                break;
            case 2:
                title = activity.getResources().getString(R.string.chats);
                break;
        }
        return title;
    }

    /**
     * POSITION_UNCHANGED tells the pager to keep its existing fragments when notifyDataSetChanged
     * is called, instead of recreating them.
     */
    @Override
    public int getItemPosition(Object object) {
        return FragmentStatePagerAdapter.POSITION_UNCHANGED;
    }
}
