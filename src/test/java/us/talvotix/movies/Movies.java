package us.talvotix.movies;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import us.talvotix.Activities.Fragments.ContentMovies;
import us.talvotix.Activities.Fragments.ContentMoviesForDate;
import us.talvotix.Activities.MoviesActivity;
import us.talvotix.AppDriver;
import us.talvotix.Database.Constants;
import us.talvotix.Database.MoviesModel;
import us.talvotix.Database.UserModel;
import us.talvotix.R;
import us.talvotix.Server;
import us.talvotix.Session;
import us.talvotix.Utils.CustomHorizontalCalendar.DateRecyclerView;

/** The Movies tab as the user sees it, and the backend's view of the same user. */
class Movies {

    /** A new user on the Movies tab, once the app's first movies update has filled it. */
    static MoviesActivity login() {
        MoviesActivity a = Session.login();
        // A synchronized time above 0 marks the first movies update as finished. The settle lets
        // the views catch up.
        AppDriver.until("the movies update", 60000, () -> UserModel.getCurrentUserModel().getSynchronizedTime() > 0);
        AppDriver.settle(2000);
        return a;
    }

    static DateRecyclerView strip(MoviesActivity a) {
        return (DateRecyclerView) a.findViewById(R.id.date_list);
    }

    /** The day shown at that position of the date strip, yyyy-MM-dd. */
    static String stripDay(MoviesActivity a, int position) {
        return day(strip(a).getDateAdapter().getItem(position).getDate().getTime());
    }

    /**
     * Uses the app's shared formatter, so the result follows the zone that nextDay sets.
     */
    static String day(long millis) {
        return Constants.getSimpleDateFormat().format(new Date(millis));
    }

    /** The page the day pager shows. */
    static ContentMoviesForDate page(MoviesActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContentMovies) {
                for (Fragment p : f.getChildFragmentManager().getFragments()) {
                    // The pager keeps neighbouring pages added as well; only the shown page has a
                    // true user-visible hint.
                    if (p instanceof ContentMoviesForDate && p.isAdded() && p.getUserVisibleHint()) {
                        return (ContentMoviesForDate) p;
                    }
                }
            }
        }
        throw new AssertionError("no day page shown");
    }

    static View day(MoviesActivity a, int position) {
        // Gives a NullPointerException for a position the strip has not laid out.
        return strip(a).findViewHolderForAdapterPosition(position).itemView;
    }

    static ListView list(MoviesActivity a) {
        return (ListView) page(a).getView().findViewById(R.id.listView);
    }

    static MoviesModel movie(ListView list, int position) {
        return (MoviesModel) list.getAdapter().getItem(position);
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // The list has no adapter until the day's movies arrive, and then this gives an empty
        // list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(movie(list, i).getTitleMovie());
        }
        Collections.sort(titles);
        return titles;
    }

    static JsonElement get(String path) {
        String answer = Server.call("GET", path, UserModel.getUserServerToken(), null);
        // Server.call answers with the status, a space and then the body. Anything but 200 fails
        // with the path and the answer.
        if (!answer.startsWith("200 ")) {
            throw new AssertionError(path + ": " + answer);
        }
        return new JsonParser().parse(answer.substring(4));
    }

    /** GET movies for days from a date, with the app's default mates filter. */
    static JsonObject movies(String start, int days) {
        return get("movies?start_date=" + start + "&days=" + days + "&radius=30&min_age=18&max_age=60&gender=").getAsJsonObject();
    }

    /** The titles the backend lists for a date. */
    static List<String> titles(String date) {
        JsonObject o = movies(date, 1);
        List<String> titles = new ArrayList<>();
        for (JsonElement m : o.getAsJsonArray("dates").get(0).getAsJsonObject().getAsJsonArray("movies")) {
            // Date entries carry only rootIds, so titles come from the top-level movies array.
            titles.add(details(o, m.getAsJsonObject().get("rootId").getAsString()).get("title").getAsString());
        }
        Collections.sort(titles);
        return titles;
    }

    static JsonObject details(JsonObject movies, String rootId) {
        for (JsonElement m : movies.getAsJsonArray("movies")) {
            if (rootId.equals(m.getAsJsonObject().get("rootId").getAsString())) {
                return m.getAsJsonObject();
            }
        }
        throw new AssertionError("no movie " + rootId);
    }

    /** The dates from start on which the backend shows the movie, each with the user's interest. */
    static List<String> interest(String rootId, String start, int days) {
        List<String> result = new ArrayList<>();
        for (JsonElement d : movies(start, days).getAsJsonArray("dates")) {
            for (JsonElement m : d.getAsJsonObject().getAsJsonArray("movies")) {
                if (rootId.equals(m.getAsJsonObject().get("rootId").getAsString())) {
                    // Each entry reads "<date>=true" or "<date>=false". Days without the movie add
                    // nothing.
                    result.add(d.getAsJsonObject().get("date").getAsString() + "=" + m.getAsJsonObject().get("interested").getAsBoolean());
                }
            }
        }
        return result;
    }

    static boolean interested(String rootId, String date) {
        return interest(rootId, date, 1).contains(date + "=true");
    }

    /**
     * Captured at class load, before any nextDay call, so sameDay can always restore the real
     * zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    /**
     * The device's clock passes midnight: the app reads days in the default time zone, so a zone
     * whose day began a second ago stands in for the next day.
     */
    static void nextDay() {
        // Starting a second back, the result is one second past local midnight.
        long now = System.currentTimeMillis() - 1000;
        int offset = TimeZone.getDefault().getOffset(now);
        long day = 24 * 60 * 60 * 1000L;
        // The new offset is the old one plus the time left to local midnight. With offset 0 at
        // 15:00, 54,000,000 ms have passed since midnight, so the new offset is +9 h and 15:00 UTC
        // reads 00:00 of the next day. The offset ranges from just above the old one up to 24 h
        // more.
        TimeZone zone = new SimpleTimeZone((int) (offset + day - Math.floorMod(now + offset, day)), "next day");
        TimeZone.setDefault(zone);
        // The app's formatter keeps its own zone, so changing the default alone would leave it on
        // the old day.
        Constants.getSimpleDateFormat().setTimeZone(zone);
    }

    static void sameDay() {
        TimeZone.setDefault(ZONE);
        Constants.getSimpleDateFormat().setTimeZone(ZONE);
    }
}
