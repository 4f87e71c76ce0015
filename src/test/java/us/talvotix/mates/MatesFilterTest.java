/*
 * Drives the Mates filter panel through Mates.filter and Mates.slide, and checks both the request
 * the app sends and what the page shows. Each part stores the length of Server.log() before acting
 * and searches only the text added after it, so requests from login do not count. The test applies
 * a filter with crossed age thumbs, then checks that Cancel and the back key throw away edits.
 * Last, it checks how a distance of 0 and no chosen gender are sent.
 */
package us.talvotix.mates;

import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;

import java.util.Arrays;

import us.talvotix.Activities.MoviesActivity;
import us.talvotix.AppDriver;
import us.talvotix.AppTest;
import us.talvotix.R;
import us.talvotix.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MatesFilterTest extends AppTest {

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void filterPanelChangesTheList() {
        MoviesActivity movies = Mates.login();
        View page = Mates.page();
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) page.findViewById(R.id.sliding_layout);
        // Everything the log holds before this mark comes from login and opening the tab, and the
        // substring below skips it.
        int mark = Server.log().length();
        // the age thumbs crossed: the smaller one is the lower age
        Mates.filter(10, 35, 25, false, true, true);
        assertTrue(Server.log().substring(mark).contains(
                "GET /api/v1/mates?radius=10.0&min_age=25&max_age=35&gender=female&page=1&only_favorites=true"));
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        // The labels under the collapsed panel must sum up the applied filter in this order.
        assertEquals(Arrays.asList("10 mi", "25 - 35", "female", "favorites"), Arrays.asList(text(page, R.id.tvDistance),
                text(page, R.id.tvAge), text(page, R.id.tvFemale), text(page, R.id.tvFavorites)));
        // a new user has no favourites yet
        assertEquals(0, Mates.list().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tvYouNeedSet).getVisibility());
        assertEquals(movies.getString(R.string.you_dont_have_any_favorite_mates_yet), text(page, R.id.tvYouNeedSet));

        // Cancel, and the back key, throw edits away
        page.findViewById(R.id.ibForSlidingPanelShow).performClick();
        Mates.slide();
        // Only after the panel is expanded is the edit made, and the result discarded with Cancel.
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        ((SeekBar) page.findViewById(R.id.seekBar)).setProgress(40);
        page.findViewById(R.id.btnCancel_iButton).performClick();
        Mates.slide();
        page.findViewById(R.id.ibForSlidingPanelShow).performClick();
        Mates.slide();
        ((CheckBox) page.findViewById(R.id.cbMale)).setChecked(true);
        // With the panel open, back must close the panel, not finish the activity.
        movies.onBackPressed();
        Mates.slide();
        assertFalse(movies.isFinishing());
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        // The seek bar shows 10 from the applied filter; the 40 set before Cancel is gone.
        assertEquals(10, ((SeekBar) page.findViewById(R.id.seekBar)).getProgress());
        assertFalse(((CheckBox) page.findViewById(R.id.cbMale)).isChecked());

        // no distance is 1 mi; neither gender is both
        mark = Server.log().length();
        // A seek bar at 0 should be sent as radius=1.0, and two unchecked gender boxes as an empty
        // gender, the same value that two checked boxes give.
        Mates.filter(0, 25, 35, false, false, true);
        assertTrue(Server.log().substring(mark).contains(
                "GET /api/v1/mates?radius=1.0&min_age=25&max_age=35&gender=&page=1&only_favorites=true"));
    }
}
