/*
 * Plays two roles. Gson fills instances from mate JSON (id, name, gender, age, favorite, distance,
 * movies, profile_photo). An instance built with the parsed list runs as an AsyncTask that copies
 * each usable entry into a MatesModel row and mate-movie links. After the background pass, the
 * callback receives the request code with a success flag on the main thread.
 */
package us.talvotix.Retrofit;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.MatesFromChat;
import us.talvotix.Database.MatesModel;
import us.talvotix.Database.MatesMoviesModel;
import us.talvotix.Database.UserModel;
import us.talvotix.Interfaces.RequestCallback;

public class RestMates extends AsyncTask<Void, Void, Void> {
    private List<RestMates> response;

    private QueueManager manager;
    private RequestCallback callback;
    /**
     * The request code, returned unchanged to the callback so the caller can tell which request
     * finished.
     */
    private int code;


    @SerializedName ("id")
    private String fb_uid;

    public String getFb_uid() {
        return fb_uid;
    }

    @SerializedName ("name")
    private String name;

    public String getMateName() {
        return name;
    }

    @SerializedName ("gender")
    private String gender;

    public String getGender() {
        return gender;
    }

    @SerializedName ("age")
    private int age;

    public int getAge() {
        return age;
    }

    @SerializedName ("favorite")
    private boolean favorite;

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Kept as a String and stored as-is by setDistanceMiles, without parsing it as a number.
     */
    @SerializedName ("distance")
    private String distance;

    public String getDistance() {
        return distance;
    }

    @SerializedName ("movies")
    private List<String> moviesList;

    public List<String> getMateMovies() {
        return moviesList;
    }

    /**
     * Null when the JSON has no profile_photo. Both saving passes check for null before reading
     * the photo fields.
     */
    @SerializedName ("profile_photo")
    private RestMatePhoto restMatePhoto;

    public RestMatePhoto getRestMatePhoto() {
        return restMatePhoto;
    }

    public class RestMatePhoto {
        @SerializedName ("photo_id")
        private String photoId;

        public String getPhotoId() {
            return photoId;
        }

        @SerializedName ("small_uri")
        private String smallUri;

        public String getSmallUri() {
            return smallUri;
        }

        @SerializedName ("large_uri")
        private String largeUri;

        public String getLargeUri() {
            return largeUri;
        }
    }

    /**
     * response must be non-null before execute(), because doInBackground calls size() on it. If
     * callback is null, no result is reported.
     */
    public RestMates(List<RestMates> response, RequestCallback callback, int code) {
        this.response = response;
        this.callback = callback;
        this.code = code;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (response.size() > 0) {
            for (RestMates restMates : response) {
                String facebook_uid = restMates.getFb_uid();

                // Skips entries with no id, and skips the entry whose id equals
                // UserModel.getUserSocialUid(), so that id is never stored as a mate.
                if (!TextUtils.isEmpty(facebook_uid) && !facebook_uid.equals(UserModel.getUserSocialUid())) {
                    // The returned model is used directly, and the setters below overwrite every
                    // mate field it held.
                    MatesModel matesModel = MatesModel.getModelToUid(facebook_uid);
                    matesModel.setMateSocialUid(facebook_uid);

                    matesModel.setMateAge(restMates.getAge());
                    matesModel.setMateGender(restMates.getGender());
                    matesModel.setMateName(restMates.getMateName());

                    matesModel.setFavorites(restMates.isFavorite());

                    matesModel.setDistanceMiles(restMates.getDistance());
                    // A missing profile_photo sets the three photo fields to null, so an old photo
                    // does not stay on the row.
                    if (restMates.getRestMatePhoto() != null) {
                        matesModel.setPhotoId(restMates.getRestMatePhoto().getPhotoId());
                        matesModel.setSmallUri(restMates.getRestMatePhoto().getSmallUri());
                        matesModel.setLargeUri(restMates.getRestMatePhoto().getLargeUri());
                    } else {
                        matesModel.setPhotoId(null);
                        matesModel.setSmallUri(null);
                        matesModel.setLargeUri(null);
                    }
                    matesModel.save();

                    // Adds only non-empty root ids that are not already linked and removes
                    // nothing. Example: stored {r1} with response [r1, r2, ""] adds only r2.
                    if (restMates.getMateMovies() != null && restMates.getMateMovies().size() > 0) {
                        for (String root_id : restMates.getMateMovies()) {
                            if (!TextUtils.isEmpty(root_id)) {
                                MatesMoviesModel matesMoviesModel = MatesMoviesModel.getModel(facebook_uid, root_id);
                                if (matesMoviesModel == null) {
                                    matesMoviesModel = new MatesMoviesModel();
                                    matesMoviesModel.setFacebookUid(facebook_uid);
                                    matesMoviesModel.setRootId(root_id);
                                    matesMoviesModel.save();
                                }
                            }
                        }
                    }

                    // Calls MatesFromChat.synchronizeMate only for entries with a name, and only
                    // after the mate row is saved.
                    if (restMates.getMateName() != null) {
                        MatesFromChat.synchronizeMate(facebook_uid);
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Reports success with an empty message whenever the background pass returns, even when
        // the list was empty and nothing was written.
        if (callback != null) {
            callback.afterServerResponse(code, true, "");
        }

    }

}
