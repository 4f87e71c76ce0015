/*
 * Writes one movies response into local rows in two stages. First, doInBackground writes per-date
 * interest records as DatesModel rows. Then onPostExecute starts FullParser on the parallel pool
 * to upsert one MoviesModel per movie, and reports to the callback at once without waiting for it.
 * The nested private classes mirror the JSON: dates with per-movie interest counts, and movies
 * with cast, ratings, trailer and image data. The constructor copies the two lists out of the
 * Gson-parsed response, so the task that runs is a separate object from the one Gson filled.
 */
package us.talvotix.Retrofit;

import android.os.AsyncTask;
import android.support.v4.os.AsyncTaskCompat;

import com.google.gson.annotations.SerializedName;

import de.greenrobot.event.EventBus;

import java.util.List;

import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.DatesModel;
import us.talvotix.Database.MoviesModel;
import us.talvotix.Interfaces.RequestCallback;
import us.talvotix.Utils.MessageEvent;

public class RestMovies extends AsyncTask<Void, Void, Void>{

    @SerializedName ("dates")
    private List<InnerDates> datesList;
    public List<InnerDates> getDatesList() {
        return datesList;
    }

    @SerializedName ("movies")
    private List<InnerMovies> moviesList;
    public List<InnerMovies> getMoviesList() {
        return moviesList;
    }

    private RequestCallback callback;
    private int code;
    private QueueManager manager;
    private String fineDate;

    /**
     * response must be non-null. datesList and moviesList must also be non-null for the task to
     * run, because doInBackground and onPostExecute call size() on them. manager and callback may
     * each be null.
     */
    public RestMovies(RestMovies response, QueueManager manager, RequestCallback callback, int code) {
        this.datesList = response.getDatesList();
        this.moviesList = response.getMoviesList();
        this.callback = callback;
        this.code = code;
        this.manager = manager;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (manager != null) {
            manager.workDoing(false);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (datesList.size() > 0) {
            fineDate = datesList.get(0).getDateForMovies();
            for (InnerDates innerDates : datesList) {
                // A null date becomes "", so every dateless entry is stored under the same empty
                // date.
                String date = innerDates.getDateForMovies() == null ? "" : innerDates.getDateForMovies();
                // deleteDay runs for each date before any of its entries are looked up, so
                // getModelForMovie below sees the state that call left.
                DatesModel.deleteDay(date);

                if (innerDates.getInterestedMoviesList().size() > 0) {
                    for (InterestedMovies interestedMovies : innerDates.getInterestedMoviesList()) {
                        String root_id = interestedMovies.getRootId() == null ? "" : interestedMovies.getRootId();
                        boolean interested = interestedMovies.isInterested();
                        int people = interestedMovies.getPeople();

                        // Reuses the row found for this date and root id, and the four setters
                        // overwrite it.
                        DatesModel datesModel = DatesModel.getModelForMovie(date, root_id);
                        if (datesModel == null) datesModel = new DatesModel();

                        datesModel.setDate(date);
                        datesModel.setRootId(root_id);
                        datesModel.setInterested(interested);
                        datesModel.setPeople(people);

                        datesModel.save();
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // FullParser runs on the parallel executor, so the callback and the UPDATE_DATE event
        // below can fire while movie rows are still being saved. Listeners cannot assume
        // MoviesModel is complete at that point.
        if (moviesList.size() > 0) {
            AsyncTaskCompat.executeParallel(new FullParser(), (Void) null);
        }

        if (callback != null) {
            callback.afterServerResponse(code, true, "");
        }

        // UPDATE_DATE is posted only when the task was built with neither a manager nor a
        // callback.
        if (manager == null && callback == null) {
            EventBus.getDefault().post(new MessageEvent("UPDATE_DATE"));
        }
    }

    /**
     * One movie's entry inside a date: its root id, an interested flag and the people_interested
     * count.
     */
    private class InterestedMovies {
        @SerializedName ("rootId")
        private String rootId;
        public String getRootId() {
            return rootId;
        }

        @SerializedName ("interested")
        private boolean interested;
        public boolean isInterested() {
            return interested;
        }

        @SerializedName ("people_interested")
        private int people;
        public int getPeople() {
            return people;
        }
    }

    private class InnerDates {
        @SerializedName ("date")
        private String dateForMovies;
        public String getDateForMovies() {
            return dateForMovies;
        }

        @SerializedName("movies")
        private List<InterestedMovies> interestedMoviesList;
        public List<InterestedMovies> getInterestedMoviesList() {
            return interestedMoviesList;
        }
    }

    /**
     * Upserts one MoviesModel per movie, keyed by root id. Each text value is replaced with ""
     * when null, so the setters never receive null.
     */
    private class FullParser extends AsyncTask <Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            for (InnerMovies innerMovies : moviesList) {
                String tmsId  = innerMovies.getTmsId() == null ? "" : innerMovies.getTmsId();
                String root_id = innerMovies.getMovieRootId() == null ? "" : innerMovies.getMovieRootId();
                String movieTitle  = innerMovies.getTitle() == null ? "" : innerMovies.getTitle();
                String shortDescription = innerMovies.getShortDescription() == null ? "" : innerMovies.getShortDescription();
                String longDescription = innerMovies.getLongDescription() == null ? "" : innerMovies.getLongDescription();
                String runTime = innerMovies.getRunTime() == null ? "" : innerMovies.getRunTime();

                // Keeps the text after "v=" only when the split gives exactly two parts. Example:
                // "watch?v=abc123" splits into ["watch?", "abc123"] and stores "abc123". A URI
                // without "v=" gives one part and stores "". "watch?v=" also gives one part,
                // because split drops trailing empty strings.
                String[] trailerUriArray = innerMovies.getTrailerUri() == null ? null : innerMovies.getTrailerUri().split("v=");
                String trailerUri;
                if (trailerUriArray == null) {
                    trailerUri = "";
                } else {
                    trailerUri = (trailerUriArray.length == 2) ? trailerUriArray[1] : "";
                }
                String builderTopCast = "";

                // Joins the names with ", " and cuts off the trailing separator: ["A", "B"] builds
                // "A, B, " and stores "A, B". The length check covers a lone empty name, which
                // builds just ", " and stores "".
                if (innerMovies.getTopCastList() != null && innerMovies.getTopCastList().size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    for (String castItem : innerMovies.getTopCastList()) {
                        builder.append(castItem);
                        builder.append(", ");
                    }
                    String builderTopCastToString = builder.toString();
                    if (builderTopCastToString.length() > 2) {
                        builderTopCast = builderTopCastToString.substring(0, builderTopCastToString.length() - 2);
                    }
                }
                String ratingsBody = "";
                String ratingsCode = "";
                if (innerMovies.getRatingsList() != null && innerMovies.getRatingsList().size() > 0) {
                    // Each pass overwrites both values, so the stored body and code come from the
                    // last rating in the list.
                    for (InnerRatings innerRatings : innerMovies.getRatingsList()) {
                        ratingsBody = innerRatings.getRatingsBody();
                        ratingsCode = innerRatings.getRatingsCode();
                    }
                }
                String imageUri = innerMovies.getPreferredImage().getImageUri() == null ? "" : innerMovies.getPreferredImage().getImageUri();
                String largeImageUri = innerMovies.getPreferredImage().getLargeImageUri() == null ? "" : innerMovies.getPreferredImage().getLargeImageUri();

                // Rows are found by root id, so a movie seen again updates its existing row. Every
                // movie with a missing root id looks up the same "" key.
                MoviesModel moviesModel = MoviesModel.getByRootId(root_id);
                if (moviesModel == null) moviesModel = new MoviesModel();

                moviesModel.setRootId(root_id);
                moviesModel.setTmsId(tmsId);
                moviesModel.setTitleMovie(movieTitle);

                moviesModel.setShortDescription(shortDescription);
                moviesModel.setLongDescription(longDescription);
                moviesModel.setRunTime(runTime);
                moviesModel.setTrailerUri(trailerUri);
                moviesModel.setTopCast(builderTopCast);
                moviesModel.setRatingsBody(ratingsBody);
                moviesModel.setRatingsCode(ratingsCode);

                moviesModel.setImageUri(imageUri);
                moviesModel.setLargeImageUri(largeImageUri);

                moviesModel.save();
            }
            return null;
        }
    }

    /**
     * Gson target for one movie. Absent keys leave fields null, and FullParser turns null text
     * into "".
     */
    private class InnerMovies {
        @SerializedName ("tmsId")
        private String tmsId;

        public String getTmsId() {
            return tmsId;
        }

        @SerializedName ("rootId")
        private String movieRootId;

        public String getMovieRootId() {
            return movieRootId;
        }

        @SerializedName ("title")
        private String title;

        public String getTitle() {
            return title;
        }

        @SerializedName ("shortDescription")
        private String shortDescription;

        public String getShortDescription() {
            return shortDescription;
        }

        @SerializedName ("longDescription")
        private String longDescription;

        public String getLongDescription() {
            return longDescription;
        }

        @SerializedName ("topCast")
        private List<String> topCastList;

        public List<String> getTopCastList() {
            return topCastList;
        }

        @SerializedName ("ratings")
        private List<InnerRatings> ratingsList;

        public List<InnerRatings> getRatingsList() {
            return ratingsList;
        }

        @SerializedName ("runTime")
        private String runTime;

        public String getRunTime() {
            return runTime;
        }

        @SerializedName ("trailerUri")
        private String trailerUri;

        public String getTrailerUri() {
            return trailerUri;
        }

        @SerializedName ("preferredImage")
        private PrefferedImage preferredImage;

        public PrefferedImage getPreferredImage() {
            return preferredImage;
        }

    }

    private class InnerRatings {
        @SerializedName ("body")
        private String ratingsBody;

        public String getRatingsBody() {
            return ratingsBody;
        }

        @SerializedName ("code")
        private String ratingsCode;

        public String getRatingsCode() {
            return ratingsCode;
        }
    }

    private class PrefferedImage {
        @SerializedName ("uri")
        private String imageUri;

        public String getImageUri() {
            return imageUri;
        }

        @SerializedName ("largeImageUri")
        private String largeImageUri;

        public String getLargeImageUri() {
            return largeImageUri;
        }
    }

}
