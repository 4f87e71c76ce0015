package us.talvotix.movies;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;

import java.time.LocalDate;

import us.talvotix.Activities.MoviesActivity;
import us.talvotix.AppDriver;
import us.talvotix.AppTest;
import us.talvotix.Controllers.MoviesController;
import us.talvotix.Database.DatesModel;
import us.talvotix.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Which days the date strip and the day pager show, and how they move on at midnight. */
public class MovieDaysTest extends AppTest {

    /**
     * nextDay changes the process-wide default zone and the app's date format. Restoring them
     * keeps later tests on the real day.
     */
    @After
    public void sameDay() {
        Movies.sameDay();
    }

    /**
     * The day is yyyy-MM-dd, so next(day, 13) is the 14th day counting day itself.
     */
    private static String next(String day, int days) {
        return LocalDate.parse(day).plusDays(days).toString();
    }

    /** The strip shows the 14 days the app loads, from today; the last page has its movies too. */
    @Test
    public void fourteenDaysFromToday() {
        MoviesActivity a = Movies.login();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pagerAdapterFromMovies);
        String today = Movies.day(System.currentTimeMillis());
        assertEquals(14, Movies.strip(a).getDateAdapter().getItemCount());
        assertEquals(14, pager.getAdapter().getCount());
        for (int i = 0; i < 14; i++) {
            assertEquals(next(today, i), Movies.stripDay(a, i));
        }
        // Pages are 0-based, so page 13 is the last of the 14.
        pager.setCurrentItem(13);
        AppDriver.until("the last day's movies", 30000, () -> !Movies.titles(Movies.list(a)).isEmpty());
        assertEquals(next(today, 13), Movies.day(Movies.page(a).getDate()));
        assertEquals(Movies.titles(next(today, 13)), Movies.titles(Movies.list(a)));
    }

    /** J18: back on the screen after midnight, today's interest is withdrawn and the strip starts at the new day. */
    @Test
    public void afterMidnightPastInterestIsWithdrawn() {
        MoviesActivity a = Movies.login();
        ListView list = Movies.list(a);
        String rootId = Movies.movie(list, 0).getRootId();
        String today = Movies.stripDay(a, 0);
        list.getChildAt(0).findViewById(R.id.tbButtonInterested).performClick();
        AppDriver.until("the interest on the backend", 30000, () -> Movies.interested(rootId, today));

        Movies.nextDay();
        // The pause and resume cycle is what makes the screen act on the changed day.
        AppDriver.controller(a).pause().resume();
        AppDriver.until("the interest withdrawn", 30000, () -> !Movies.interested(rootId, today));
        AppDriver.settle(2000);
        assertEquals(next(today, 1), Movies.stripDay(a, 0));
        assertEquals(next(today, 1), Movies.day(Movies.page(a).getDate()));
        // The local rows for the past day are gone as well, not only the backend interest.
        assertTrue(DatesModel.getModelsForDate(today).isEmpty());
    }

    /** A full movies update (as after a location change) that ends after midnight moves strip and pages together. */
    @Test
    public void updateAfterMidnightMovesStripAndPages() {
        MoviesActivity a = Movies.login();
        String today = Movies.stripDay(a, 0);
        Movies.nextDay();
        MoviesController.getInstance().fullUpdateAfterChangeLocation();
        // After the shift the strip runs from tomorrow, so today+14 is its new last day. Its rows
        // mark the update as done.
        AppDriver.until("the new last day loaded", 30000, () -> !DatesModel.getModelsForDate(next(today, 14)).isEmpty());
        AppDriver.settle(2000);
        assertFalse(MoviesController.getInstance().fullUpdateStatus(null));
        assertEquals(next(today, 1), Movies.stripDay(a, 0));
        assertEquals(next(today, 1), Movies.day(Movies.page(a).getDate()));
    }
}
