/*
 * Stores links between a mate's uid and a movie root id, one row per pair, in the MatesMoviesModel
 * table. The two list builders resolve each linked root id to a title through
 * MoviesModel.getNameForMovie and join the titles into one comma-separated string.
 * MatesModel.ignoredMate clears a mate's links through deleteAllMateMovies.
 */
package us.talvotix.Database;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "MatesMoviesModel", id = "_id")
public class MatesMoviesModel extends Model {

    @Column(name = "FacebookUid")
    private String facebookUid;

    @Column(name = "RootId")
    private String rootId;

    public String getFacebookUid() {
        return facebookUid;
    }

    public void setFacebookUid(String facebookUid) {
        this.facebookUid = facebookUid;
    }

    public String getRootId() {
        return rootId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public static void deleteAllMateMovies(String facebookUid) {

        // Removes every link for the uid; a uid with no links deletes nothing.
        new Delete()
                .from(MatesMoviesModel.class)
                .where("FacebookUid = ?", facebookUid)
                .execute();

    }

    public static void deleteAll() {
        new Delete().from(MatesMoviesModel.class).where("_id >= 0").execute();
    }

    public static MatesMoviesModel getModel(String facebookUid, String rootId) {

        return new Select()
                .from(MatesMoviesModel.class)
                .where("FacebookUid = ?", facebookUid)
                .and("RootId = ?", rootId)
                .executeSingle();
    }

    public static String getListOnMateMovies(String facebookUid) {
        // Builds a short preview from at most five links; the query has no order clause, so which
        // five the database returns is not fixed.
        StringBuilder stringBuilder = new StringBuilder();
        List<MatesMoviesModel> list = new Select().from(MatesMoviesModel.class).where("FacebookUid = ?", facebookUid)
                .limit(5).execute();
        String listNames = "";
        if (list != null && list.size() != 0) {
            for (MatesMoviesModel moviesModel : list) {
                // Root ids with no stored movie, or a movie with an empty title, give an empty
                // name and are skipped, not joined as blanks.
                if (!TextUtils.isEmpty(MoviesModel.getNameForMovie(moviesModel.getRootId()))) {
                    stringBuilder.append(MoviesModel.getNameForMovie(moviesModel.getRootId()));
                    stringBuilder.append(", ");
                }
            }
            String finalBuilder = stringBuilder.toString();
            // Strips the trailing separator: titles "A" and "B" build "A, B, ", and removing the
            // last two characters leaves "A, B". If nothing was appended the result stays "".
            if (!TextUtils.isEmpty(finalBuilder) && finalBuilder.length() > 2)
                listNames = finalBuilder.substring(0, finalBuilder.length() - 2);
        }
        return listNames;
    }


    public static String getFullListOnMateMovies(String facebookUid) {
        // Same join as getListOnMateMovies but over every link for the uid, with no limit.
        StringBuilder stringBuilder = new StringBuilder();
        List<MatesMoviesModel> list = new Select().from(MatesMoviesModel.class).where("FacebookUid = ?", facebookUid)
                .execute();
        String listNames = "";
        if (list != null && list.size() != 0) {
            for (MatesMoviesModel moviesModel : list) {
                String movieName = MoviesModel.getNameForMovie(moviesModel.getRootId());
                if (!TextUtils.isEmpty(movieName)) {
                    stringBuilder.append(MoviesModel.getNameForMovie(moviesModel.getRootId()));
                    stringBuilder.append(", ");
                }
            }
            String finalBuilder = stringBuilder.toString();
            if (!TextUtils.isEmpty(finalBuilder) && finalBuilder.length() > 2)
                listNames = finalBuilder.substring(0, finalBuilder.length() - 2);
        }
        return listNames;
    }
}
