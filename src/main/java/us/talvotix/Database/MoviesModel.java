/*
 * Stores movie details in the MovieModel table, one row per movie, found by its root id.
 * getByRootId is the single lookup that the other helpers build on. getMoviesFromDate turns the
 * DatesModel rows for a date into movies, and getNameForMovie gives MatesMoviesModel a title that
 * is never null for its comma-joined lists.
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

@Table(name = "MovieModel", id = "_id")
public class MoviesModel extends Model {

    @Column(name = "TmsId")
    private String tmsId;

    /**
     * The key that DatesModel, MatesMoviesModel and ShowtimesModel rows use to refer to a movie.
     */
    @Column(name = "RootId")
    private String rootId;

    @Column(name = "Title")
    private String titleMovie;

    @Column(name = "ShortDescription")
    private String shortDescription;

    @Column(name = "LongDescription")
    private String longDescription;

    @Column(name = "TopCast")
    private String topCast;

    @Column(name = "RatingsBody")
    private String ratingsBody;

    @Column(name = "RatingsCode")
    private String ratingsCode;

    @Column(name = "RunTime")
    private String runTime;

    @Column(name = "TrailerUri")
    private String trailerUri;

    @Column(name = "LargeImageUri")
    private String largeImageUri;

    @Column(name = "ImageUri")
    private String imageUri;

    public void setTmsId(String tmsId) {
        this.tmsId = tmsId;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    public void setTitleMovie(String titleMovie) {
        this.titleMovie = titleMovie;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public void setTopCast(String topCast) {
        this.topCast = topCast;
    }

    public void setRatingsBody(String ratingsBody) {
        this.ratingsBody = ratingsBody;
    }

    public void setRatingsCode(String ratingsCode) {
        this.ratingsCode = ratingsCode;
    }

    public void setRunTime(String runTime) {
        this.runTime = runTime;
    }

    public void setTrailerUri(String trailerUri) {
        this.trailerUri = trailerUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getTmsId() {
        return tmsId;
    }

    public String getRootId() {
        return rootId;
    }

    public String getTitleMovie() {
        // Maps both null and empty titles to "", so callers can test emptiness without a null
        // check.
        return TextUtils.isEmpty(titleMovie) ? "" : titleMovie;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getTopCast() {
        return topCast;
    }

    public String getRatingsBody() {
        return ratingsBody;
    }

    public String getRatingsCode() {
        return ratingsCode;
    }

    public String getRunTime() {
        return runTime;
    }

    public String getTrailerUri() {
        return trailerUri;
    }

    public String getImageUri() {
        return imageUri;
    }

    public String getLargeImageUri() {
        return largeImageUri;
    }

    public void setLargeImageUri(String largeImageUri) {
        this.largeImageUri = largeImageUri;
    }

    public static MoviesModel getByRootId(String movieRootId) {
        // If several rows share a root id, the one with the lowest _id is returned; no match
        // returns null.
        return new Select()
                .from(MoviesModel.class)
                .where("RootId = ?", movieRootId)
                .orderBy("_id ASC")
                .executeSingle();
    }

    public static ArrayList<MoviesModel> getMoviesFromDate(String date) {
        // Keeps the order of the DatesModel rows for the date; a root id listed twice there gives
        // the movie twice here.
        ArrayList<MoviesModel> result = new ArrayList<>();
        List<DatesModel> datesModels = DatesModel.getModelsForDate(date);
        for (DatesModel datesModel : datesModels) {

            MoviesModel moviesModel = getByRootId(datesModel.getRootId());
            // Drops root ids with no stored movie and movies whose title is empty, so every
            // returned movie has a title to show.
            if (moviesModel != null && !TextUtils.isEmpty(moviesModel.getTitleMovie())) {
                result.add(moviesModel);
            }
        }
        return result;
    }

    /**
     * Package-private helper for MatesMoviesModel; it returns "" for a null root id (without
     * querying), for a missing movie and for an empty title, and never returns null.
     */
    static String getNameForMovie(String rootId) {
        String empty = "";
        if (rootId == null) {
            return empty;
        }
        MoviesModel moviesModel = getByRootId(rootId);
        return moviesModel == null ? empty : moviesModel.getTitleMovie();
    }

    public static void deleteAll() {
        new Delete().from(MoviesModel.class).where("_id >= 0").execute();
    }
}
