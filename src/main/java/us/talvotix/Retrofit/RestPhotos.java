/*
 * Syncs one user's photo list into local PictureModel rows, upserting each photo by photo id. If
 * the list belongs to a user other than UserModel.getUserSocialUid(), local photos missing from
 * the response are deleted. An empty list removes all of that user's photos. Afterwards it posts
 * PARSED_PHOTOS with the uid on the main thread in every case.
 */
package us.talvotix.Retrofit;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.PictureModel;
import us.talvotix.Database.UserModel;
import us.talvotix.Utils.MessageEvent;

public class RestPhotos extends AsyncTask<Void, Void, Void> {
    private List<RestPhotos> restPhotosList;
    private String facebookUid;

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

    /**
     * response must be non-null, because doInBackground calls size() on it. A null or empty
     * facebookUid means nothing is written, though the event is still posted.
     */
    public RestPhotos(List<RestPhotos> response, String facebookUid) {
        this.restPhotosList = response;
        this.facebookUid = facebookUid;
    }
    @Override
    protected Void doInBackground(Void... params) {
        if (restPhotosList.size() > 0 && !TextUtils.isEmpty(facebookUid)) {
            // Existing ids are read before the loop, so the pruning below compares the response
            // against the state before this pass.
            List<String> existsPhotoId = PictureModel.getAllPhotoIdFromUser(facebookUid);

            List<String> newPhotoId = new ArrayList<>();
            for (RestPhotos restPhotoItem : restPhotosList) {
                if (!TextUtils.isEmpty(restPhotoItem.getPhotoId())) {
                    PictureModel pictureModel = PictureModel.getModelFromPhotoId(restPhotoItem.getPhotoId());
                    if (pictureModel == null) pictureModel = new PictureModel();

                    pictureModel.setFacebookUid(facebookUid);
                    pictureModel.setPhotoId(restPhotoItem.getPhotoId());
                    pictureModel.setSmallUri(restPhotoItem.getSmallUri());
                    pictureModel.setLargeUri(restPhotoItem.getLargeUri());
                    pictureModel.save();

                    newPhotoId.add(restPhotoItem.getPhotoId());

                    // Runs for each photo. When the list is the current user's and that user's
                    // model has an empty photo id, the photo becomes their photo id, the model is
                    // saved, and an Errand with UPDATE_USER and DO_ALL is created.
                    UserModel userModel = UserModel.getCurrentUserModel();
                    if (facebookUid.equals(userModel.getSocialUid()) && TextUtils.isEmpty(userModel.getPhotoId())) {
                        userModel.setPhotoId(restPhotoItem.getPhotoId());
                        userModel.save();
                        new Errand(QueueManager.CallType.UPDATE_USER, QueueManager.Action.DO_ALL);
                    }
                }
            }

            // Pruning is skipped for the user's own photos. Example: for another user with stored
            // [a, b, c] and response [b, d], d is added and a and c are removed.
            if (!facebookUid.equals(UserModel.getUserSocialUid())) {
                for (String existPhotoId : existsPhotoId) {
                    if (!newPhotoId.contains(existPhotoId)) {
                        PictureModel.removePhoto(existPhotoId);
                    }
                }
            }

        } else if (!TextUtils.isEmpty(facebookUid)) {
            PictureModel.removeAllModelsFromUser(facebookUid);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        EventBus.getDefault().post(new MessageEvent("PARSED_PHOTOS", facebookUid));
    }
}
