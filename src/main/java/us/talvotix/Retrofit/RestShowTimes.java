/*
 * Stores a parsed showtimes response in the local database on a background thread, then announces
 * it on the EventBus. Gson fills the theaters and showtimes lists of one RestShowTimes, and that
 * instance is passed to the constructor of a second one, which is the one executed. doInBackground
 * first adds any theatres not yet stored. It then walks date, movie, theatre, format and time, and
 * upserts one ShowtimesModel per time. onPostExecute posts PARSED_SHOWTIMES_FOR_DATE only when
 * that walk ran, which is whenever a wrapped response was supplied.
 */
package us.talvotix.Retrofit;

import android.os.AsyncTask;

import com.google.gson.annotations.SerializedName;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.List;

import us.talvotix.Database.Constants;
import us.talvotix.Database.ShowtimesModel;
import us.talvotix.Database.TheatresModel;
import us.talvotix.Utils.MessageEvent;

public class RestShowTimes extends AsyncTask<Void, Void, Boolean> {
    /**
     * Filled by Gson from the "theaters" array; read through getTheaters() on the wrapped
     * instance, not on the executing task.
     */
    @SerializedName("theaters")
    private List<TheatresRest> theaters;
    /**
     * Filled by Gson from the "showtimes" array, one entry per date, each nesting movies,
     * theatres, formats and times.
     */
    @SerializedName("showtimes")
    private List<ShowTimesRest> showtimes;

    private SimpleDateFormat simpleDateFormat = Constants.getSimpleDateFormat();
    /**
     * Parsed response whose lists doInBackground reads; the executing task's own theaters and
     * showtimes fields are not consulted there.
     */
    private RestShowTimes restShowTimes;

    public List<TheatresRest> getTheaters() {
        return theaters;
    }

    public List<ShowTimesRest> getShowtimes() {
        return showtimes;
    }

    /**
     * Takes the Gson-built response to store; passing null makes doInBackground return false, so
     * no event is posted.
     */
    public RestShowTimes(RestShowTimes restShowTimes) {
        this.restShowTimes = restShowTimes;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean resp;
        if (restShowTimes == null) {
            resp = false;
        } else {
            {
                // An absent or empty theatre list is skipped, and showtimes are still processed
                // below.
                if (restShowTimes.getTheaters() != null && restShowTimes.getTheaters().size() > 0) {
                    for (TheatresRest rest : restShowTimes.getTheaters()) {

                        // Theatres without an id are ignored, because the id is the only key used
                        // to look them up.
                        if (rest.getTheatreId() != null) {
                            TheatresModel theatresModel = TheatresModel.getTheatreFromId(rest.getTheatreId());
                            // Only missing theatres are created; a theatre already stored keeps
                            // its saved name even if the response carries a different one.
                            if (theatresModel == null) {
                                theatresModel = new TheatresModel();
                                theatresModel.setGlobalId(rest.getTheatreId());
                                theatresModel.setName(rest.getName() == null ? "" : rest.getName());
                                theatresModel.save();
                            }
                        }
                    }
                }
            }


            // Example: one date with two movies, each at one theatre with one format and three
            // times, gives six lookups and six saves.
            if (restShowTimes.getShowtimes() != null && restShowTimes.getShowtimes().size() > 0) {
                for (ShowTimesRest showTimeRest : restShowTimes.getShowtimes()) {

                    // A missing date becomes an empty string so the lookup and the stored row
                    // never hold null.
                    String date = "";
                    if (showTimeRest.getMovieDate() == null) {
                        date = "";
                    } else date = showTimeRest.getMovieDate();

                    if (showTimeRest.getMovies() != null && showTimeRest.getMovies().size() > 0) {
                        for (MoviesRest moviesRest : showTimeRest.getMovies()) {
                            // A missing root id is stored as an empty string rather than null, the
                            // same as the other key fields.
                            String rootId = "";
                            if (moviesRest.getRootId() == null) {
                                rootId = "";
                            } else {
                                rootId = moviesRest.getRootId();
                            }
                            if (moviesRest.getTheatersDetails() != null && moviesRest.getTheatersDetails().size() > 0) {
                                for (DetailTheatreRest detailTheatre : moviesRest.getTheatersDetails()) {
                                    String theaterId = "";
                                    if (detailTheatre.getTheaterId() == null) {
                                        theaterId = "";
                                    } else {
                                        theaterId = detailTheatre.getTheaterId();
                                    }
                                    // Each level's null or empty list simply contributes no rows;
                                    // it does not stop the sibling entries from being stored.
                                    if (detailTheatre.getFormatsRests() != null && detailTheatre.getFormatsRests().size() > 0) {
                                        for (FormatsRest formats : detailTheatre.getFormatsRests()) {
                                            String format = "";
                                            if (formats.getFormat() == null) {
                                                format = "";
                                            } else {
                                                format = formats.getFormat();
                                            }

                                            // Both time and ticket URL default to empty strings
                                            // before being used as lookup keys.
                                            if (formats.getTimesRests() != null && formats.getTimesRests().size() > 0) {
                                                for (TimesRest times : formats.getTimesRests()) {
                                                    String time = "";
                                                    String ticketUrl = "";
                                                    if (times.getTime() == null) {
                                                        time = "";
                                                    } else {
                                                        time = times.getTime();
                                                    }
                                                    if (times.getTicketUrl() == null) {
                                                        ticketUrl = "";
                                                    } else {
                                                        ticketUrl = times.getTicketUrl();
                                                    }


                                                    // Matches on all six values together, so a repeated
                                                    // entry in the response reuses the row found here
                                                    // instead of adding a duplicate.
                                                    ShowtimesModel showtimesModel = ShowtimesModel.getShowtimesModelForParser(date,
                                                            rootId, format, time, ticketUrl, theaterId);
                                                    if (showtimesModel == null) {
                                                        showtimesModel = new ShowtimesModel();
                                                    }
                                                    // The same six values are written whether the row
                                                    // was found or new, so a new row ends up with
                                                    // exactly the keys it was searched by.
                                                    showtimesModel.setDate(date);
                                                    showtimesModel.setRootId(rootId);
                                                    showtimesModel.setFormat(format);
                                                    showtimesModel.setTime(time);
                                                    showtimesModel.setTicketUrl(ticketUrl);
                                                    showtimesModel.setTheatreId(theaterId);
                                                    showtimesModel.save();
                                                }
                                            }


                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached whenever a wrapped response existed, even if every list was null or empty.
            resp = true;
        }
        return resp;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // Runs on the main thread after doInBackground, and only a true result triggers the event.
        if (aBoolean) {
            EventBus.getDefault().post(new MessageEvent("PARSED_SHOWTIMES_FOR_DATE"));
        }
    }

    /**
     * One "showtimes" entry: a date string and the movies shown on it.
     */
    private class ShowTimesRest {
        @SerializedName("date")
        private String movieDate;
        @SerializedName("movies")
        private List<MoviesRest> movies;

        public String getMovieDate() {
            return movieDate;
        }

        public List<MoviesRest> getMovies() {
            return movies;
        }
    }

    /**
     * A movie identified by rootId, with the theatres where it plays on that date.
     */
    private class MoviesRest {
        @SerializedName("rootId")
        private String rootId;
        @SerializedName("theaters")
        private List<DetailTheatreRest> theatersDetails;

        public List<DetailTheatreRest> getTheatersDetails() {
            return theatersDetails;
        }

        public String getRootId() {
            return rootId;
        }
    }

    /**
     * A theatre reference by id inside a movie, holding that theatre's formats.
     */
    private class DetailTheatreRest {
        @SerializedName("theaterId")
        private String theaterId;
        @SerializedName("formats")
        private List<FormatsRest> formatsRests;

        public String getTheaterId() {
            return theaterId;
        }

        public List<FormatsRest> getFormatsRests() {
            return formatsRests;
        }
    }

    /**
     * A format label with its list of show times.
     */
    private class FormatsRest {
        @SerializedName("format")
        private String format;
        @SerializedName("times")
        private List<TimesRest> timesRests;

        public String getFormat() {
            return format;
        }

        public List<TimesRest> getTimesRests() {
            return timesRests;
        }
    }

    /**
     * A single show time; its ticket link comes from the JSON key "ticketURI".
     */
    private class TimesRest {
        @SerializedName("time")
        private String time;
        @SerializedName("ticketURI")
        private String ticketUrl;

        public String getTime() {
            return time;
        }

        public String getTicketUrl() {
            return ticketUrl;
        }
    }

    /**
     * Theatre entry of the top-level "theaters" array, mapped from keys "id" and "name".
     */
    private class TheatresRest {
        @SerializedName("id")
        private String theatreId;
        @SerializedName("name")
        private String name;

        public String getTheatreId() {
            return theatreId;
        }

        public String getName() {
            return name;
        }
    }
}
