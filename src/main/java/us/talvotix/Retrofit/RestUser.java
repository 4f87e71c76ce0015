/*
 * Applies the signed-in user's profile from a server response to the locally stored current user,
 * then reports the outcome. Gson fills the profile fields of one RestUser, and the Retrofit
 * response carrying it is given to the constructor of another, which is executed. doInBackground
 * copies name, token, birthday, location, gender, email, photo and social id onto
 * UserModel.getCurrentUserModel() and saves it. onPostExecute always frees the optional
 * QueueManager. It then tells the RequestCallback the result, or, on success with no callback,
 * posts USER_PROFILE_UPDATED.
 */
package us.talvotix.Retrofit;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import de.greenrobot.event.EventBus;

import java.util.Date;

import retrofit2.Response;

import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.UserModel;
import us.talvotix.Interfaces.RequestCallback;
import us.talvotix.Utils.MessageEvent;

public class RestUser extends AsyncTask<Void, Void, Boolean> {

    /**
     * Server token from "access_token", stored as the user's server token.
     */
    @SerializedName("access_token")
    private String auth_token;

    @SerializedName("name")
    private String name;

    @SerializedName("id")
    private String id;

    @SerializedName("email")
    private String email;

    @SerializedName("gender")
    private String gender;

    /**
     * Gson must turn the "birthday" JSON value into a Date; a null here makes doInBackground store
     * the current date instead.
     */
    @SerializedName("birthday")
    private Date birthday;

    @SerializedName("location")
    private String location;

    @SerializedName("latitude")
    private String latitude;

    @SerializedName("longitude")
    private String longitude;

    @SerializedName("profile_photo")
    private RestUserPhoto restUserPhoto;

    /**
     * Queue to release with workDoing(false) once this task finishes, on both success and failure;
     * may be null.
     */
    private QueueManager manager;
    private RequestCallback callback;
    /**
     * Request code echoed back unchanged in every callback so the caller can tell responses apart.
     */
    private int code;
    /**
     * Parsed body read by doInBackground; the executing task's own profile fields are not
     * consulted there.
     */
    private RestUser restUser;

    public String getAuth_token() {
        return auth_token;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getLocation() {
        return location;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public RestUserPhoto getRestUserPhoto() {
        return restUserPhoto;
    }

    /**
     * Takes response.body(), so a response without a body leads to a false result instead of an
     * exception here.
     */
    public RestUser(QueueManager manager, RequestCallback requestCallback, int code, Response<RestUser> response) {
        this.manager = manager;
        this.callback = requestCallback;
        this.restUser = response.body();
        this.code = code;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Gives the thread that starts the task a Looper if it has none; the main thread already
        // has one.
        if (Looper.myLooper() == null) Looper.prepare();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Returns false for a missing body or any exception while updating; true once every save
        // has run.
        Boolean resp;

        if (restUser == null) {
            resp = false;
        } else {
            try {
                // If no current user model is returned, the first setter throws, and the catch
                // below turns that into false.
                UserModel user = UserModel.getCurrentUserModel();

                user.setUserName(restUser.getName());
                user.setServerToken(restUser.getAuth_token());

                // A missing birthday is replaced by the current date, so the stored birthday is
                // never left null by this path.
                if (restUser.getBirthday() != null) {
                    user.setUserBirthday(restUser.getBirthday());
                    user.save();
                } else {
                    user.setUserBirthday(new Date());
                    user.save();
                }

                // Location and gender fall back to empty strings, while a null email leaves the
                // stored email as it was.
                if (restUser.getLocation() != null) {
                    user.setUserLocation(restUser.getLocation());
                    user.save();
                } else {
                    user.setUserLocation("");
                    user.save();
                }

                if (restUser.getGender() != null) {
                    user.setUserGender(restUser.getGender());
                    user.save();
                } else {
                    user.setUserGender("");
                    user.save();
                }

                if (restUser.getEmail() != null) {
                    user.setUserEmail(restUser.getEmail());
                }

                // With a photo object, only its non-null parts overwrite stored values; with none
                // at all, all three photo fields are cleared.
                if (restUser.getRestUserPhoto() != null) {
                    if (restUser.getRestUserPhoto().getPhotoId() != null)
                        user.setPhotoId(restUser.getRestUserPhoto().getPhotoId());
                    if (restUser.getRestUserPhoto().getLargeUri() != null)
                        user.setPhotoLargeUri(restUser.getRestUserPhoto().getLargeUri());
                    if (restUser.getRestUserPhoto().getSmallUri() != null)
                        user.setPhotoSmallUri(restUser.getRestUserPhoto().getSmallUri());
                } else {
                    user.setPhotoId(null);
                    user.setPhotoLargeUri(null);
                    user.setPhotoSmallUri(null);
                }

                user.save();

                // A null id keeps the previously stored social uid.
                if (restUser.getId() != null)
                    user.setSocialUid(restUser.getId());

                user.save();

                resp = true;
            } catch (Exception e) {
                // String.valueOf guards against a null exception message, which Log.e would not
                // accept as the text.
                Log.e("TalvoTix_LOG", String.valueOf(e.getMessage()));
                resp = false;
            }
        }

        return resp;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // On failure the manager is released and only a callback hears of it; no event is posted.
        if (aBoolean) {
            // The manager is released before the callback or event runs.
            if (manager != null)
                manager.workDoing(false);
            // A callback, when present, replaces the EventBus post, so only one of the two hears
            // of a success.
            if (callback != null)
                callback.afterServerResponse(code, true, "");
            else EventBus.getDefault().post(new MessageEvent("USER_PROFILE_UPDATED"));
        } else {
            if (manager != null)
                manager.workDoing(false);
            if (callback != null)
                callback.afterServerResponse(code, false, "Server returned error");
        }
    }

    /**
     * Nested "profile_photo" object with photo id and small and large image URIs.
     */
    private class RestUserPhoto {
        @SerializedName("photo_id")
        private String photoId;

        @SerializedName("small_uri")
        private String smallUri;

        @SerializedName("large_uri")
        private String largeUri;

        public String getPhotoId() {
            return photoId;
        }

        public String getSmallUri() {
            return smallUri;
        }

        public String getLargeUri() {
            return largeUri;
        }
    }
}
