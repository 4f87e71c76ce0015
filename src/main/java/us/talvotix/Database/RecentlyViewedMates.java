/*
 * Keeps the set of mate uids the user has viewed, one row per uid in the RecentlyViewed table.
 * setRecentlyViewed marks a uid and isMateRecentlyViewed checks it.
 */
package us.talvotix.Database;

import android.support.annotation.NonNull;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

@Table(name = "RecentlyViewed", id = "_id")
public class RecentlyViewedMates extends Model {

    @Column(name = "SocialUid")
    private String socialUid;

    public void setSocialUid(String socialUid) {
        this.socialUid = socialUid;
    }

    public static boolean isMateRecentlyViewed(@NonNull String socialUid) {
        // A uid counts as viewed as soon as any row for it exists; no time or count is stored.
        RecentlyViewedMates result = new Select()
                .from(RecentlyViewedMates.class)
                .where("SocialUid = ?", socialUid)
                .executeSingle();

        return result != null;
    }

    public static void setRecentlyViewed(@NonNull String socialUid) {
        // Reuses an existing row, so marking the same uid twice still leaves only one row.
        RecentlyViewedMates result = new Select()
                .from(RecentlyViewedMates.class)
                .where("SocialUid = ?", socialUid)
                .executeSingle();
        if (result == null) {
            result = new RecentlyViewedMates();
        }
        result.setSocialUid(socialUid);
        result.save();
    }

    public static void deleteAll() {
        // The condition keeps only rows with an id above zero in the delete.
        new Delete().from(RecentlyViewedMates.class).where("_id > 0").execute();
    }
}
