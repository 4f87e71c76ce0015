/*
 * Stores single showtimes in the Showtimes table. Each row holds a theatre id, a date, a movie
 * root id, a format, a time and a ticket URL, all as strings. The query helpers filter by date and
 * root id, and then by theatre and format. getTheatresForMovie resolves theatre ids to names
 * through TheatresModel, and TheatresModel.getTimesForFilmAndFormat calls
 * getShowTimesInTheatreForFormat to build its time-to-ticket map.
 */
package us.talvotix.Database;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "Showtimes", id = "_id")
public class ShowtimesModel extends Model {

    @Column(name = "TheatreId")
    private String theatreId;
    @Column(name = "MovieDate")
    private String date;
    @Column(name = "MovieRootId")
    private String rootId;
    @Column(name = "MovieFormat")
    private String format;
    @Column(name = "TicketUrl")
    private String ticketUrl;
    @Column(name = "Time")
    private String time;

    public String getTheatreId() {
        return theatreId;
    }

    public void setTheatreId(String theatreId) {
        this.theatreId = theatreId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRootId() {
        return rootId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTicketUrl() {
        return ticketUrl;
    }

    public void setTicketUrl(String ticketUrl) {
        this.ticketUrl = ticketUrl;
    }

    public static ShowtimesModel getShowtimesModelForParser(String date, String rootId, String format, String time, String ticketUrl, String theaterId) {
        // Matches all six fields exactly, so it finds an identical stored showtime or returns
        // null; rows that differ in any one field count as separate showtimes.
        return new Select()
                .from(ShowtimesModel.class)
                .where("MovieDate = ?", date)
                .and("MovieRootId = ?", rootId)
                .and("MovieFormat = ?", format)
                .and("Time = ?", time)
                .and("TicketUrl = ?", ticketUrl)
                .and("TheatreId = ?", theaterId)
                .executeSingle();
    }

    public static List<ShowtimesModel> getShowTimesForMovie(String date, String rootId) {
        // Capped at 500 rows with no order clause.
        return new Select()
                .from(ShowtimesModel.class)
                .where("MovieDate = ?", date)
                .and("MovieRootId = ?", rootId)
                .limit(500)
                .execute();
    }

    public static ArrayList<String> getTheatresForMovie(String date, String rootId) {
        // Collects distinct theatre names in first-seen order: showtimes at theatres T1, T1, T2
        // give two names, the first two showtimes adding one name. Showtimes whose theatre id has
        // no row, or whose theatre has a null name, add nothing.
        ArrayList<String> result = new ArrayList<>();
        List<ShowtimesModel> showtimesModelList = getShowTimesForMovie(date, rootId);
        if (showtimesModelList != null) {
            for (ShowtimesModel showtimesModel : showtimesModelList) {
                TheatresModel theatresModel = TheatresModel.getTheatreFromId(showtimesModel.getTheatreId());
                if (theatresModel != null && theatresModel.getName() != null) {
                    String theatreName = theatresModel.getName();
                    if (!result.contains(theatreName)) {
                        result.add(theatreName);
                    }
                }
            }
        }
        return result;
    }

    public static List<ShowtimesModel> getShowTimesInTheatre(String theatreId, String rootId, String dateForQuery) {
        // Returns at most 1000 rows, ordered by _id, for one theatre, movie and date.
        return new Select()
                .from(ShowtimesModel.class)
                .where("MovieDate = ?", dateForQuery)
                .and("TheatreId = ?", theatreId)
                .and("MovieRootId = ?", rootId)
                .limit(1000)
                .orderBy("_id")
                .execute();
    }

    public static ArrayList<ShowtimesModel> getShowTimesInTheatreForFormat(String theatreId, String rootId, String dateForQuery, String format) {
        List<ShowtimesModel> showtimesModelList = getShowTimesInTheatre(theatreId, rootId, dateForQuery);
        ArrayList<ShowtimesModel> finalList = new ArrayList<>();
        // Items with a null or empty format are skipped first, so the equals call below never runs
        // on null; a null format argument matches nothing.
        for (ShowtimesModel item : showtimesModelList) {
            if (!TextUtils.isEmpty(item.getFormat())) {
                if (item.getFormat().equals(format)) {
                    finalList.add(item);
                }
            }
        }
        return finalList;
    }

    public static void deleteAll() {
        new Delete().from(ShowtimesModel.class).where("_id >= 0").execute();
    }

    public static void deleteDate(String date, String rootId) {
        // Removes every showtime for the date and movie across all theatres.
        new Delete()
                .from(ShowtimesModel.class)
                .where("MovieDate = ?", date)
                .and("MovieRootId = ?", rootId)
                .execute();
    }
}
