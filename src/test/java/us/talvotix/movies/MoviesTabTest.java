/*
 * Tests of the Movies tab, acting as a user would and checking both the views and the backend.
 * Most tests start from Movies.login, which waits for the first movies update. The first-run test
 * uses Session.login with permissions refused, so the prompts appear. Backend effects are awaited
 * with AppDriver.until. Most waits are followed by AppDriver.settle so the views can catch up
 * before they are asserted.
 */
package us.talvotix.movies;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import us.talvotix.Activities.MoviesActivity;
import us.talvotix.AppDriver;
import us.talvotix.AppTest;
import us.talvotix.Database.DatesModel;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Server;
import us.talvotix.Session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Movies tab of MoviesActivity: days, the day's movies, interest, the tabs and first-run prompts. */
public class MoviesTabTest extends AppTest {

    /** J10: tapping tomorrow in the strip, then swiping on, shows each day's movies from the backend. */
    @Test
    public void browseMoviesByDate() {
        MoviesActivity a = Movies.login();
        // Position 1 of the date strip is the day after today.
        Movies.day(a, 1).performClick();
        AppDriver.until("tomorrow's movies", 30000, () -> !Movies.titles(Movies.list(a)).isEmpty());
        assertEquals(Movies.stripDay(a, 1), Movies.day(Movies.page(a).getDate()));
        assertEquals(Movies.titles(Movies.stripDay(a, 1)), Movies.titles(Movies.list(a)));

        ((ViewPager) a.findViewById(R.id.pagerAdapterFromMovies)).setCurrentItem(2, true);
        AppDriver.until("the day after's movies", 30000, () -> !Movies.titles(Movies.list(a)).isEmpty());
        assertEquals(2, Movies.strip(a).getDateAdapter().getCurrentPosition());
        assertEquals(Movies.stripDay(a, 2), Movies.day(Movies.page(a).getDate()));
        assertEquals(Movies.titles(Movies.stripDay(a, 2)), Movies.titles(Movies.list(a)));
    }

    /**
     * J12: "Interested" on today's most wanted movie is recorded by the backend, marks the day and
     * badges the Mates tab until it is opened; tapping again withdraws it.
     */
    @Test
    public void interestForOneDateFromTheList() {
        MoviesActivity a = Movies.login();
        ListView list = Movies.list(a);
        String rootId = Movies.movie(list, 0).getRootId();
        String today = Movies.stripDay(a, 0);
        View row = list.getChildAt(0);
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tab_layout);

        // The same row view is kept for both taps; the second tap further down assumes the list
        // has not rebound it in between.
        row.findViewById(R.id.tbButtonInterested).performClick();
        AppDriver.until("the backend records the interest", 30000, () -> Movies.interested(rootId, today));
        AppDriver.settle(1000);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivShadow).getVisibility());
        // The strip's marker for today shows while the user is interested in a movie on that day.
        assertEquals(View.VISIBLE, Movies.day(a, 0).findViewById(R.id.iv_movie_date_active_select).getVisibility());
        // The Mates tab carries an icon as a badge after the interest. Selecting the tab removes
        // it, which the null check below confirms.
        assertNotNull(tabs.getTabAt(1).getIcon());
        tabs.getTabAt(1).select();
        AppDriver.settle(1000);
        assertNull(tabs.getTabAt(1).getIcon());

        // Goes back to the Movies tab before the second tap on the row.
        tabs.getTabAt(0).select();
        row.findViewById(R.id.tbButtonInterested).performClick();
        AppDriver.until("the backend drops the interest", 30000, () -> !Movies.interested(rootId, today));
        AppDriver.settle(1000);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ivShadow).getVisibility());
        assertEquals(View.INVISIBLE, Movies.day(a, 0).findViewById(R.id.iv_movie_date_active_select).getVisibility());
    }

    /** J13: a long press asks first; Cancel changes nothing, OK marks every day the movie shows. */
    @Test
    public void interestForAllDaysAfterConfirmation() {
        MoviesActivity a = Movies.login();
        ListView list = Movies.list(a);
        String rootId = Movies.movie(list, 0).getRootId();
        String today = Movies.stripDay(a, 0);
        View button = list.getChildAt(0).findViewById(R.id.tbButtonInterested);

        button.performLongClick();
        // The negative button is Cancel; afterwards today's local row for the movie must still be
        // unmarked, and the local lookup must find a row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        AppDriver.settle(1000);
        assertFalse(DatesModel.getModelForMovie(today, rootId).isInterested());

        button.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Movies.interest yields "date=true" or "date=false" entries only for days the movie is
        // shown. The wait ends when none of the 14 days reads false.
        AppDriver.until("interest on all 14 days", 60000,
                () -> !Movies.interest(rootId, today, 14).toString().contains("=false"));
        for (int i = 0; i < 14; i++) {
            DatesModel model = DatesModel.getModelForMovie(Movies.stripDay(a, i), rootId);
            // A null row stands for a day on which the movie is not shown.
            assertTrue(model == null || model.isInterested());
        }
    }

    /** The dialogs shown on the activity, oldest first. */
    private static List<AlertDialog> prompts(Activity activity) {
        List<AlertDialog> prompts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            // A dialog's context can wrap the activity in one or more ContextWrappers, so it is
            // unwrapped until an Activity or a non-wrapper is reached.
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            // Keeps only dialogs still showing on this activity; each one is cast to AlertDialog.
            if (d.isShowing() && c == activity) {
                prompts.add((AlertDialog) d);
            }
        }
        return prompts;
    }

    /**
     * J49: a new user who refused the location permission is asked for location, gender and
     * birthday; a typed location restarts the screen, which asks for the rest; all reach the backend.
     */
    @Test
    public void firstRunPromptsAskForMissingProfileData() {
        // Refused permissions make the screen ask for the location itself.
        AppDriver.grantPermissions = false;
        MoviesActivity a = Session.login();
        List<AlertDialog> prompts = prompts(a);
        // The location prompt is shown last, after the birthday and gender prompts.
        assertEquals(3, prompts.size());
        assertEquals(View.VISIBLE, prompts.get(0).findViewById(R.id.tvBirthday).getVisibility());
        assertEquals(View.VISIBLE, prompts.get(1).findViewById(R.id.tvMessageGender).getVisibility());
        AlertDialog location = prompts.get(2);
        assertEquals(View.VISIBLE, location.findViewById(R.id.tvLocationMessage).getVisibility());
        EditText city = (EditText) location.findViewById(R.id.etEnterPosition);
        city.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        city.setText("Santa Monica, CA");
        location.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The wait requires a Movies activity that is a different instance from the first one.
        AppDriver.until("the screen again", 30000, () -> AppDriver.current instanceof MoviesActivity && AppDriver.current != a);
        AppDriver.settle(2000);

        String uid = UserModel.getUserSocialUid();
        // Looks through the server log for a form PUT to this user that carries the typed
        // location.
        assertTrue(Arrays.stream(Server.log().split("\n"))
                .anyMatch(l -> l.contains("PUT /api/v1/users/" + uid + " form=") && l.contains("location=Santa Monica, CA")));
        prompts = prompts(AppDriver.current);
        assertEquals(2, prompts.size());
        // After the restart only two prompts remain, birthday first and gender second.
        AlertDialog gender = prompts.get(1), birthday = prompts.get(0);
        gender.findViewById(R.id.rbMale).performClick();
        gender.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(2000);
        ((NumberPicker) birthday.findViewById(R.id.npYear)).setValue(1990);
        birthday.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppDriver.until("the backend has the answers", 30000, () -> {
            JsonObject me = Movies.get("users/" + uid).getAsJsonObject();
            // The backend reports an age, so the expected value is the current year minus 1990;
            // month and day are not taken into account.
            return "male".equals(me.get("gender").getAsString())
                    && me.get("age").getAsInt() == Year.now().getValue() - 1990;
        });
    }
}
