/*
 * Stores theatres in the Theatres table, each a global id with a display name. ShowtimesModel keys
 * its rows by the global id, while the screens' theatre names come from
 * ShowtimesModel.getTheatresForMovie. getTimesForFilmAndFormat closes the loop: it turns a name
 * back into a global id and gathers that theatre's showtimes for one movie, date and format.
 */
package us.talvotix.Database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.HashMap;
import java.util.List;

@Table(name = "Theatres", id = "_id")
public class TheatresModel extends Model {

    @Column(name = "GlobalId")
    private String globalId;
    @Column(name = "Name")
    private String name;

    public String getGlobalId() {
        return globalId;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static TheatresModel getTheatreFromId(String globalId) {
        // Returns null when no theatre has this global id; getTheatresForMovie checks for that.
        return new Select().from(TheatresModel.class).where("GlobalId = ?", globalId).executeSingle();
    }

    public static HashMap<String, String> getTimesForFilmAndFormat(String theatreName, String rootId, String dateForQuery, String format) {
        // Maps each showtime's time to its ticket URL; two showtimes with the same time keep only
        // the URL put last, and HashMap iteration gives no time order.
        HashMap<String, String> result = new HashMap<>();
        // A name with no theatre row gives "", so the showtime query then looks for an empty
        // theatre id.
        String theatreId = getTheatreFromName(theatreName);
        List<ShowtimesModel> showtimesModels = ShowtimesModel.getShowTimesInTheatreForFormat(theatreId, rootId, dateForQuery, format);
        for (ShowtimesModel showtimesModel : showtimesModels) {
            result.put(showtimesModel.getTime(), showtimesModel.getTicketUrl());
        }
        return result;
    }

    public static String getTheatreFromName(String theatreName) {
        // Only the first theatre with this exact name is used, so theatres sharing a name resolve
        // to one global id.
        TheatresModel theatresModel = new Select().from(TheatresModel.class).where("Name = ?", theatreName).executeSingle();
        return theatresModel == null ? "" : theatresModel.getGlobalId();
    }

    public static void deleteAll() {
        new Delete().from(TheatresModel.class).where("_id >= 0").execute();
    }
}
