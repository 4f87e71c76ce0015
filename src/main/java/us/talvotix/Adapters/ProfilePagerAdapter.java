/*
 * Supplies the profile screen's three pages in a fixed order: 0 profile, 1 pictures, 2 settings.
 * Each getItem call builds a new fragment, and as a FragmentStatePagerAdapter it may destroy pages
 * that leave view and rebuild them later through getItem.
 */
package us.talvotix.Adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import us.talvotix.Activities.Fragments.ContentPictures;
import us.talvotix.Activities.Fragments.ContentProfile;
import us.talvotix.Activities.Fragments.ContentSettings;

/**
 * Pager Adapter that loads three Contents (Profile, Pictures & Settings)
 */
public class ProfilePagerAdapter extends FragmentStatePagerAdapter {

    private static final int numberOfTabs = 3;

    public ProfilePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        switch (position) {
            case 0:
                fragment = new ContentProfile();
                break;

            case 1:
                fragment = new ContentPictures();
                break;

            case 2:
                fragment = new ContentSettings();
                break;

            // Positions outside 0 to 2 fall back to the profile page rather than returning null.
            default:
                fragment = new ContentProfile();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return numberOfTabs;
    }
}
