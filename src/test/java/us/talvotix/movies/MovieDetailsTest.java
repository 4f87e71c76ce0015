/*
 * Tests of the movie details screen, each starting from open(). open() logs in, taps today's first
 * movie and waits until the details list has at least one theatre card. It stores the movie's root
 * id, today's date and the Movies activity in fields. movie() and showtimes() read those fields,
 * so open() must run before either is called. Expected values are fetched from the backend through
 * the Movies helpers and compared with what the screen shows, or with the page or app started from
 * it.
 */
package us.talvotix.movies;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import us.talvotix.Activities.MovieDetailsActivity;
import us.talvotix.Activities.MoviesActivity;
import us.talvotix.Activities.SelectedMatesActivity;
import us.talvotix.AppDriver;
import us.talvotix.AppTest;
import us.talvotix.Database.DatesModel;
import us.talvotix.Database.MatesModel;
import us.talvotix.Database.MoviesModel;
import us.talvotix.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MovieDetailsActivity opened from today's first movie: showtimes, interest, mates, trailer, tickets, maps. */
public class MovieDetailsTest extends AppTest {

    /**
     * Section ids checked in each theatre card, in this order. Only visible sections are read; a
     * section's first text is its format label and the texts after it are its times.
     */
    private static final int[] FORMATS = {R.id.rlStandart, R.id.rlImax, R.id.rlImax3d, R.id.rlReal3d};
    /**
     * Filled by open(); until then movie() and showtimes() would build their queries with null.
     */
    private String rootId;
    private String today;
    private MoviesActivity movies;

    /**
     * The wait needs both conditions: the details activity can already be current before its
     * showtimes list has any child, and card() reads child 0.
     */
    private MovieDetailsActivity open() {
        MoviesActivity a = movies = Movies.login();
        ListView list = Movies.list(a);
        rootId = Movies.movie(list, 0).getRootId();
        today = Movies.stripDay(a, 0);
        list.getChildAt(0).findViewById(R.id.rlItemFilm).performClick();
        AppDriver.until("the showtimes", 30000, () -> AppDriver.current instanceof MovieDetailsActivity
                && ((ListView) AppDriver.current.findViewById(R.id.wsListView)).getChildCount() > 0);
        return (MovieDetailsActivity) AppDriver.current;
    }

    /**
     * Re-reads today's one-day movies listing and picks this movie's object by root id;
     * Movies.details throws AssertionError if the backend no longer lists it.
     */
    private JsonObject movie() {
        return Movies.details(Movies.movies(today, 1), rootId);
    }

    /** The backend's showtimes of the movie today, theatre name -> format -> the key's values. */
    private Map<String, Map<String, List<String>>> showtimes(String key) {
        JsonObject o = Movies.get("showtimes?date=" + today + "&root_id=" + rootId).getAsJsonObject();
        // Showtime entries name their theatre only by theaterId, while the cards show names, so
        // ids are mapped to names first.
        Map<String, String> names = new HashMap<>();
        for (JsonElement t : o.getAsJsonArray("theaters")) {
            names.put(t.getAsJsonObject().get("id").getAsString(), t.getAsJsonObject().get("name").getAsString());
        }
        Map<String, Map<String, List<String>>> result = new HashMap<>();
        // Reads only the first showtime entry and its first movie, relying on the query being
        // narrowed to one date and one root id.
        for (JsonElement t : o.getAsJsonArray("showtimes").get(0).getAsJsonObject().getAsJsonArray("movies")
                .get(0).getAsJsonObject().getAsJsonArray("theaters")) {
            Map<String, List<String>> formats = new HashMap<>();
            for (JsonElement f : t.getAsJsonObject().getAsJsonArray("formats")) {
                List<String> values = new ArrayList<>();
                for (JsonElement time : f.getAsJsonObject().getAsJsonArray("times")) {
                    // The key picks which field of each time is collected: "time" for the text
                    // shown on the card, or "ticketURI" for the ticket page link.
                    values.add(time.getAsJsonObject().get(key).getAsString());
                }
                formats.put(f.getAsJsonObject().get("format").getAsString(), values);
            }
            // Keyed by theatre name to match what theatre() reads from a card; two theatres with
            // the same name would leave only the later one.
            result.put(names.get(t.getAsJsonObject().get("theaterId").getAsString()), formats);
        }
        return result;
    }

    /**
     * Child 0 is the first card currently laid out; open() has already waited for at least one.
     */
    private static ViewGroup card(MovieDetailsActivity d) {
        return (ViewGroup) ((ListView) d.findViewById(R.id.wsListView)).getChildAt(0);
    }

    /**
     * The tvAddress view holds the theatre's name. This text is both the key into showtimes() and
     * the start of the maps query.
     */
    private static String theatre(View card) {
        return ((TextView) card.findViewById(R.id.tvAddress)).getText().toString();
    }

    /** J11: title, run time, cast, description, and the day's times in a card per theatre and a section per format. */
    @Test
    public void detailsShowShowtimesByTheatreAndFormat() {
        MovieDetailsActivity d = open();
        JsonObject m = movie();
        List<String> cast = new ArrayList<>();
        m.getAsJsonArray("topCast").forEach(c -> cast.add(c.getAsString()));
        // The action bar shows the title upper-cased, so the backend title is upper-cased before
        // comparing.
        assertEquals(m.get("title").getAsString().toUpperCase(), d.getSupportActionBar().getTitle().toString());
        List<String> texts = AppDriver.texts(d);
        assertTrue(texts.contains(m.get("runTime").getAsString()));
        assertTrue(texts.contains(String.join(", ", cast)));
        assertTrue(texts.contains(m.get("longDescription").getAsString()));
        // The "MMM d" pattern in US locale gives an abbreviated month name and an unpadded day
        // number, as the screen shows.
        assertTrue(texts.contains("Movie times: " + DateTimeFormatter.ofPattern("MMM d", Locale.US).format(LocalDate.parse(today))));

        // Built in the same shape as showtimes(): theatre name, then format label, then the list
        // of times.
        Map<String, Map<String, List<String>>> shown = new HashMap<>();
        ListView cards = (ListView) d.findViewById(R.id.wsListView);
        for (int i = 0; i < cards.getChildCount(); i++) {
            Map<String, List<String>> formats = new HashMap<>();
            for (int id : FORMATS) {
                View section = cards.getChildAt(i).findViewById(id);
                if (section.getVisibility() == View.VISIBLE) {
                    List<String> times = AppDriver.texts(section);
                    // remove(0) takes off the format label to use as the key, leaving only the
                    // times in the list.
                    formats.put(times.remove(0), times);
                }
            }
            shown.put(theatre(cards.getChildAt(i)), formats);
        }
        // Map equality ignores the order of theatres and formats, but each format's times must
        // appear in the backend's order.
        assertEquals(showtimes("time"), shown);
        // Without the movie's row for the day nobody is interested.
        DatesModel.removeModel(DatesModel.getModelForMovie(today, rootId).getId());
        // Recreating the activity makes it read the count again now that the local row for the day
        // is gone.
        MovieDetailsActivity again = (MovieDetailsActivity) AppDriver.recreate(d);
        AppDriver.settle(1000);
        assertEquals("0 interested", ((TextView) again.findViewById(R.id.tvPeopleCount)).getText().toString());
        // A long press asks about all the dates.
        again.findViewById(R.id.ibInterested).performLongClick();
        // The dialog's texts are read from its decor view; the check only needs the all-dates
        // string to be among them.
        assertTrue(AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(again.getString(R.string.interested_all_time)));
    }

    /** The details and the mates of a movie, opened without one, close at once. */
    @Test
    public void screensWithoutAMovieClose() {
        // Both activities are built with no intent extras, so create() alone must leave them
        // finishing.
        assertTrue(Robolectric.buildActivity(MovieDetailsActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(SelectedMatesActivity.class).create().get().isFinishing());
    }

    /** J12: "Interested" on the details screen is recorded for this day, and tapping again withdraws it. */
    @Test
    public void interestForOneDateFromDetails() {
        MovieDetailsActivity d = open();
        AppDriver.click(d, "ibInterested");
        AppDriver.until("the backend records the interest", 30000, () -> Movies.interested(rootId, today));
        // The backend can report the change before the screen redraws, so a short settle comes
        // before the view check.
        AppDriver.settle(500);
        assertEquals(View.VISIBLE, d.findViewById(R.id.ivShadowInterested).getVisibility());
        AppDriver.click(d, "ibInterested");
        AppDriver.until("the backend drops the interest", 30000, () -> !Movies.interested(rootId, today));
        AppDriver.settle(500);
        assertEquals(View.INVISIBLE, d.findViewById(R.id.ivShadowInterested).getVisibility());
    }

    /** J14: the "N interested" count, after its one-time explanation, lists the mates interested that day. */
    @Test
    public void interestedCountShowsTheMatesInterested() {
        MovieDetailsActivity d = open();
        AppDriver.click(d, "tvPeopleCount");
        AppDriver.settle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Both conditions are needed: the mates activity can be current before its list has an
        // adapter.
        AppDriver.until("the mates", 30000, () -> AppDriver.current instanceof SelectedMatesActivity
                && ((ListView) AppDriver.current.findViewById(R.id.listView)).getAdapter() != null);
        AppDriver.settle(1000);
        SelectedMatesActivity s = (SelectedMatesActivity) AppDriver.current;
        // The title reads as the "MMM d" date, then a colon and a space, then the movie title.
        assertEquals(DateTimeFormatter.ofPattern("MMM d", Locale.US).format(LocalDate.parse(today)) + ": "
                + movie().get("title").getAsString(), s.getSupportActionBar().getTitle().toString());
        assertTrue(Movies.interested(rootId, today));

        List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
        // Uses the same filter values as Movies.movies (radius 30, ages 18 to 60, any gender) and
        // reads only page 1.
        Movies.get("mates?radius=30&min_age=18&max_age=60&gender=&page=1&only_favorites=false&root_id=" + rootId + "&date=" + today)
                .getAsJsonArray().forEach(m -> expected.add(m.getAsJsonObject().get("name").getAsString()));
        ListView list = (ListView) s.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((MatesModel) list.getAdapter().getItem(i)).getMateName());
        }
        // Both lists are sorted, so only which mates appear is compared, not their order.
        Collections.sort(expected);
        Collections.sort(shown);
        assertEquals(expected, shown);
    }

    /**
     * J15: the trailer button plays the video whose id follows "v=" in the movie's trailer URI; on
     * the list, a row reused for a movie without a trailer has no trailer button.
     */
    @Test
    public void trailerPlaysTheVideoOfTheTrailerUri() {
        MovieDetailsActivity d = open();
        Adapter adapter = Movies.list(movies).getAdapter();
        ((MoviesModel) adapter.getItem(1)).setTrailerUri(null);
        // Row 0 is built fresh, then passed back as the recycled view for position 1. This checks
        // that rebinding hides the button and does not keep it from row 0.
        View row = adapter.getView(0, null, Movies.list(movies));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnYoutube).getVisibility());
        assertEquals(View.GONE, adapter.getView(1, row, Movies.list(movies)).findViewById(R.id.btnYoutube).getVisibility());
        String uri = movie().get("trailerUri").getAsString();
        AppDriver.click(d, "btnYoutube");
        AppDriver.settle(1000);
        // The expected id is everything after "v="; for a URI ending in "watch?v=abc" that is
        // "abc".
        assertEquals(uri.substring(uri.indexOf("v=") + 2),
                ((YouTubePlayerView) AppDriver.current.findViewById(R.id.youtubeView)).getVideoId());
    }

    /** J16: a time opens BuyTicket on that showtime's ticket page. */
    @Test
    public void timeOpensItsTicketPage() {
        MovieDetailsActivity d = open();
        ViewGroup card = card(d);
        for (int id : FORMATS) {
            View section = card.findViewById(id);
            if (section.getVisibility() == View.VISIBLE) {
                String format = AppDriver.texts(section).get(0);
                // Child 1 of a section holds the time rows; child 0 is the format label.
                ViewGroup times = (ViewGroup) ((ViewGroup) section).getChildAt(1);
                times.getChildAt(0).findViewById(R.id.ib_Ticket).performClick();
                AppDriver.settle(1000);
                WebView web = (WebView) AppDriver.current.findViewById(R.id.web_view);
                // Compares with the ticketURI of the first time for this theatre and format, the
                // same time whose ticket button was clicked.
                assertEquals(showtimes("ticketURI").get(theatre(card)).get(format).get(0), shadowOf(web).getLastLoadedUrl());
                return;
            }
        }
        // Reached only when the first card has no visible format section.
        throw new AssertionError("no times");
    }

    /** J17: the theatre's name opens a maps app searching for the theatre near the user. */
    @Test
    public void theatreOpensInMaps() {
        MovieDetailsActivity d = open();
        card(d).findViewById(R.id.tvAddress).performClick();
        // The tap starts another app rather than an activity of this app, so the intent is read
        // from the application's record of started activities.
        Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The data string is URI-encoded, so it is decoded before the theatre name and spaces are
        // matched.
        String query = Uri.decode(maps.getDataString());
        // Only the start and the end of the query are fixed; whatever comes between them is not
        // checked.
        assertTrue(query, query.startsWith("geo:0,0?q=" + theatre(card(d)) + " Los Angeles"));
        assertTrue(query, query.endsWith(" USA"));
    }
}
