/*
 * Stores photo entries in the PictureItems table, each tied to a user uid and a photo id, with
 * small and large image URIs. Besides lookups and deletes by photo id or uid, addUserPhotoButton
 * keeps a single special row whose photo id is "PHOTO_BUTTON". That row belongs to whichever uid
 * was passed last, so it shows up among that user's photos and ids.
 */
package us.talvotix.Database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "PictureItems", id = "_id")
public class PictureModel extends Model {

    @Column(name = "FacebookUid")
    private String facebookUid;

    @Column(name = "PhotoId")
    private String photoId;

    @Column(name = "SmallUri")
    private String smallUri;

    @Column(name = "LargeUri")
    private String largeUri;

    public String getFacebookUid() {
        return facebookUid;
    }

    public void setFacebookUid(String facebookUid) {
        this.facebookUid = facebookUid;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getSmallUri() {
        return smallUri;
    }

    public void setSmallUri(String smallUri) {
        this.smallUri = smallUri;
    }

    public String getLargeUri() {
        return largeUri;
    }

    public void setLargeUri(String largeUri) {
        this.largeUri = largeUri;
    }

    public static PictureModel getModelFromPhotoId(String photoId) {
        // Returns the first row with this photo id, or null if there is none.
        return new Select()
                .from(PictureModel.class)
                .where("PhotoId = ?", photoId)
                .executeSingle();
    }

    public static List<PictureModel> getAllModelsFromUser(String facebookUid) {
        return new Select().from(PictureModel.class).where("FacebookUid = ?", facebookUid).execute();
    }

    public static void deleteAll() {
        new Delete().from(PictureModel.class).where("_id >= 0").execute();
    }

    public static PictureModel addUserPhotoButton(String facebookUid) {
        // The lookup is by photo id alone, not by uid, so repeated calls reuse one "PHOTO_BUTTON"
        // row for every user instead of making one per user.
        PictureModel pictureModel = new Select()
                .from(PictureModel.class)
                .where("PhotoId = ?", "PHOTO_BUTTON")
                .executeSingle();

        if (pictureModel == null) {
            pictureModel = new PictureModel();
        }

        pictureModel.setPhotoId("PHOTO_BUTTON");
        // Hands the shared row to the given uid, removing it from whichever user owned it before.
        pictureModel.setFacebookUid(facebookUid);
        pictureModel.save();

        return pictureModel;
    }

    public static void removePhoto(String removePhotoId) {
        new Delete()
                .from(PictureModel.class)
                .where("PhotoId = ?", removePhotoId).execute();
    }

    public static void removeAllModelsFromUser(String facebookUid) {
        // Also deletes the "PHOTO_BUTTON" row when it currently belongs to this uid.
        new Delete().from(PictureModel.class).where("FacebookUid = ?", facebookUid).execute();
    }

    public static List<String> getAllPhotoIdFromUser(String facebookUid) {
        // Returns the photo ids in query order, including "PHOTO_BUTTON" when that row belongs to
        // the uid; a null query result gives an empty list, so the result is never null.
        List<PictureModel> allModels = getAllModelsFromUser(facebookUid);
        List<String> finalList;
        if (allModels == null) {
            finalList = new ArrayList<>();
        } else {
            finalList = new ArrayList<>();
            for (PictureModel pictureModel : allModels) {
                finalList.add(pictureModel.getPhotoId());
            }
        }
        return finalList;
    }
}
