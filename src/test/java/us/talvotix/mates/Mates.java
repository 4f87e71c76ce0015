package us.talvotix.mates;

import android.app.Activity;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;


import us.talvotix.Activities.Fragments.ContentMates;
import us.talvotix.Activities.MateDetailsActivity;
import us.talvotix.Activities.MoviesActivity;
import us.talvotix.AppDriver;
import us.talvotix.R;
import us.talvotix.Session;


/** A new user on the Mates tab, and what the user does there. */
class Mates {

    /** Alice of the backend's seed: 0.8 mi from the user, female, born 1992-03-14, two photos. */
    static final String ALICE = "100000000000001";

    /**
     * Logs in and selects tab 1, the Mates tab, before anything is looked up there.
     */
    static MoviesActivity login() {
        MoviesActivity movies = Session.login();
        ((TabLayout) movies.findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppDriver.settle(1000);
        return movies;
    }

    /** The Mates tab of the screen on top. */
    static View page() {
        // Searches the current activity's fragments, so after a screen change it reads the new
        // screen. Returns null when there is no Mates fragment.
        for (Fragment f : ((FragmentActivity) AppDriver.current).getSupportFragmentManager().getFragments()) {
            if (f instanceof ContentMates) {
                return f.getView();
            }
        }
        return null;
    }

    static ListView list() {
        // Throws NullPointerException when page() finds no Mates fragment.
        return (ListView) page().findViewById(R.id.listView);
    }

    /** Opens the filter panel, sets it and applies it. */
    static void filter(int miles, int leftAge, int rightAge, boolean male, boolean female, boolean favorites) {
        // The age bar's index 0 is age 18, so ages 25 and 50 become indices 7 and 32. The panel is
        // slid fully open before the controls are set.
        View page = page();
        page.findViewById(R.id.ibForSlidingPanelShow).performClick();
        slide();
        ((SeekBar) page.findViewById(R.id.seekBar)).setProgress(miles);
        ((RangeBar) page.findViewById(R.id.rangeBar)).setThumbIndices(leftAge - 18, rightAge - 18);
        ((CheckBox) page.findViewById(R.id.cbMale)).setChecked(male);
        ((CheckBox) page.findViewById(R.id.cbFemale)).setChecked(female);
        ((SwitchCompat) page.findViewById(R.id.switchFavorites)).setChecked(favorites);
        page.findViewById(R.id.btnAccept_iButton).performClick();
        // The panel is closed and the list request allowed to run before the caller reads the
        // list.
        slide();
        AppDriver.settle(1500);
    }

    /**
     * Runs the filter panel's slide to its end. The panel moves as frames are drawn, and
     * Robolectric draws none, so the frames' computeScroll is called here.
     */
    static void slide() {
        View panel = page().findViewById(R.id.sliding_layout);
        // 40 steps of 25 ms give a second of frames, enough for the slide to finish.
        for (int i = 0; i < 40; i++) {
            panel.computeScroll();
            AppDriver.run(25);
        }
    }

    /** The shown row of the mate with that name, or null. */
    static View row(String name) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out rows are searched; a row scrolled out of view gives null.
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Alice alone in the list (women within 1 mi, 25 to 50), then her details. */
    static MateDetailsActivity openAlice() {
        filter(1, 25, 50, false, true, false);
        row("Alice").findViewById(R.id.btnMateDetails).performClick();
        return (MateDetailsActivity) AppDriver.settle(2000);
    }

    /** The back key on the child, back on the parent. */
    static void back(Activity child, Activity parent) {
        // onBackPressed finishes the child. restart().resume() then takes the parent through
        // onRestart, onStart and onResume, as returning to it would.
        child.onBackPressed();
        AppDriver.leave(child);
        AppDriver.controller(parent).restart().resume();
        // page() and row() read AppDriver.current, so it must point at the parent again.
        AppDriver.current = parent;
        AppDriver.settle(1000);
    }

    static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // The three events share one down time, 10 ms apart, at a fixed y of 100, with the move at
        // the midpoint.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }
}
