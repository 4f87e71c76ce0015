/*
 * Keeps one row per mate in the MatesModel table through ActiveAndroid, and every lookup here goes
 * by the uid held in the FacebookUid column. getModelToUid finds or creates the row for a uid, and
 * updateModel copies incoming profile fields onto that row. chatSubscribe and ignoredMate change
 * one flag on a row that already exists. Ignoring a mate also deletes that mate's MatesMoviesModel
 * rows, and getAllMates skips ignored rows, so an ignored mate drops out of listings while its row
 * stays stored.
 */
package us.talvotix.Database;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.text.SimpleDateFormat;
import java.util.List;

@Table(name = "MatesModel", id = "_id")
public class MatesModel extends Model {

    @Column(name = "PhotoId")
    private String photoId;
    @Column(name = "SmallUri")
    private String smallUri;
    @Column(name = "LargeUri")
    private String largeUri;

    @Column(name = "Favorites")
    private boolean favorites;
    /**
     * Set only by ignoredMate and read by the getAllMates filter; updateModel leaves it untouched,
     * so a later profile refresh does not clear it.
     */
    @Column(name = "Ignored")
    private boolean ignored;

    /**
     * Every static lookup in this class matches on this column, so it acts as the mate's key
     * alongside _id.
     */
    @Column(name = "FacebookUid")
    private String mateSocialUid;

    @Column(name = "Name")
    private String mateName;

    @Column(name = "Gender")
    private String mateGender;
    @Column(name = "Age")
    private int mateAge;

    @Column(name = "Distance")
    private String distanceMiles;
    /**
     * Changed through chatSubscribe; like ignored, updateModel does not copy it from incoming
     * data.
     */
    @Column(name = "Subscribe")
    private boolean isSubscribe;
    private static SimpleDateFormat simpleDateFormat = Constants.getSimpleDateFormat();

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

    public boolean isFavorites() {
        return favorites;
    }

    public void setFavorites(boolean favorites) {
        this.favorites = favorites;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public String getMateSocialUid() {
        return mateSocialUid;
    }

    public void setMateSocialUid(String mateSocialUid) {
        this.mateSocialUid = mateSocialUid;
    }

    public String getMateName() {
        return mateName;
    }

    public void setMateName(String mateName) {
        this.mateName = mateName;
    }

    public String getMateGender() {
        return mateGender;
    }

    public void setMateGender(String mateGender) {
        this.mateGender = mateGender;
    }

    public int getMateAge() {
        return mateAge;
    }

    public void setMateAge(int mateAge) {
        this.mateAge = mateAge;
    }

    public String getDistanceMiles() {
        return distanceMiles;
    }

    public void setDistanceMiles(String distanceMiles) {
        this.distanceMiles = distanceMiles;
    }

    @NonNull
    public static MatesModel getModelToUid(@NonNull String facebookUid) {

        MatesModel matesModel = new Select()
                .from(MatesModel.class)
                .where("FacebookUid = ?", facebookUid)
                .executeSingle();

        if (matesModel == null) {
            matesModel = new MatesModel();
            matesModel.setMateSocialUid(facebookUid);
            matesModel.save();
        }

        return matesModel;
    }

    public static void deleteAll() {
        // The condition matches every row with a non-negative id, which empties the table.
        new Delete().from(MatesModel.class).where("_id >= 0").execute();
    }

    public static List<MatesModel> getAllMates() {
        // Returns at most 2500 non-ignored mates in _id order, which is insertion order for rows
        // ActiveAndroid creates.
        return new Select()
                .from(MatesModel.class)
                .where("Ignored != ?", true)
                .limit(2500)
                .orderBy("_id ASC")
                .execute();
    }

    public static void ignoredMate(String facebookUid) {
        // An empty uid, or the current user's own uid from UserModel, returns before anything is
        // written, so the user can never hide themselves.
        if (TextUtils.isEmpty(facebookUid) || facebookUid.equals(UserModel.getUserSocialUid())) {
            return;
        }
        MatesModel matesModel = new Select()
                .from(MatesModel.class)
                .where("FacebookUid = ?", facebookUid)
                .executeSingle();
        if (matesModel != null) {
            matesModel.setIgnored(true);
            matesModel.save();
        }
        // Runs even when no mate row was found, so the uid's movie links are removed either way.
        MatesMoviesModel.deleteAllMateMovies(facebookUid);
    }

    public boolean isSubsriber() {
        return isSubscribe;
    }

    public void setIsSubscribe(boolean isSubscribe) {
        this.isSubscribe = isSubscribe;
    }

    public static void chatSubscribe(String facebookUid, boolean isSubscribe) {
        // Only updates an existing row; an unknown uid is ignored silently and no row is created.
        MatesModel matesModel = new Select()
                .from(MatesModel.class)
                .where("FacebookUid = ?", facebookUid)
                .executeSingle();
        if (matesModel != null) {
            matesModel.setIsSubscribe(isSubscribe);
            matesModel.save();
        }
    }

    public static MatesModel getModelIfExists(String mateUid) {
        // Unlike getModelToUid this never inserts and returns null when the uid has no row.
        return new Select()
                .from(MatesModel.class)
                .where("FacebookUid = ?", mateUid)
                .executeSingle();
    }

    public static MatesModel updateModel(MatesModel newModel) {
        // Goes through getModelToUid, so an unknown uid creates the row first and the copy below
        // always has a target.
        MatesModel model = getModelToUid(newModel.getMateSocialUid());
        model.setDistanceMiles(newModel.getDistanceMiles());
        model.setFavorites(newModel.isFavorites());
        model.setMateName(newModel.getMateName());
        model.setMateGender(newModel.getMateGender());
        model.setMateAge(newModel.getMateAge());
        model.setPhotoId(newModel.getPhotoId());
        model.setLargeUri(newModel.getLargeUri());
        model.setSmallUri(newModel.getSmallUri());
        // The copy covers only the profile fields above; the stored ignored and subscribe flags
        // survive the save unchanged.
        model.save();
        return model;
    }
}
