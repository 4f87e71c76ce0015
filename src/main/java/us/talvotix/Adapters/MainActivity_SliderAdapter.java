package us.talvotix.Adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import us.talvotix.Activities.Fragments.PictureForSlider;

/**
 * This class provides {@link Fragment}s to display in the picture slider
 */
public class MainActivity_SliderAdapter extends FragmentStatePagerAdapter {

  /**
   * Slider always has four pages, numbered 0 to 3.
   */
  private static final int numberOfTabs = 4;

  public MainActivity_SliderAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public Fragment getItem(int position) {
    // getItem is called to instantiate the fragment for the given page.
    return PictureForSlider.newInstance(position);
  }

  @Override
  public int getCount() {
    return numberOfTabs;
  }
}
