/*
 * Keeps chat partners in their own table, apart from the contact list, so a chat and basic profile
 * data stay readable after the person drops out of MatesModel. Rows are looked up by the
 * FacebookUid column. getModelToUid finds or creates a row and fills it once from MatesModel, and
 * synchronizeMate refreshes an existing row later. Both skip the signed-in user's own uid, and
 * both copy through copyDataOfMate.
 */
package us.talvotix.Database;

import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "MatesFromChat", id = BaseColumns._ID)
public class MatesFromChat extends MatesModel {

	/*
	У нас в списке контактов какого-то пользователя не оказалось, а чат остался. Нам нужно
	получить возможность читать чат, и отображать какую-то информацию о человеке,
	 */
	@NonNull
	public static MatesFromChat getModelToUid(@NonNull String socialUid) {
		MatesFromChat matesFromChat;

		matesFromChat = new Select().
				from(MatesFromChat.class).
				where("FacebookUid = ?", socialUid).
				executeSingle();
		// The new row is saved with just the uid before any copying. It exists even when no
		// contact data can be found, and the next call finds it instead of creating a duplicate.
		if (matesFromChat == null) {
			matesFromChat = new MatesFromChat();
			matesFromChat.setMateSocialUid(socialUid);
			matesFromChat.save();
			// The signed-in user's own uid gets a bare row, because no contact data is copied for
			// it.
			if (!socialUid.equals(UserModel.getUserSocialUid())) {
				MatesModel matesModel = MatesModel.getModelIfExists(socialUid);
				copyDataOfMate(matesFromChat, matesModel);
			}
		}

		return matesFromChat;
	}

	public static void deleteAll() {
		new Delete().from(MatesFromChat.class).where("_id >= 0").execute();
	}

	/*
	Копируем данные контакта (картинку и прочее) из MatesModel
	 */
	public static void synchronizeMate(String mateSocialUid) {
		if (!TextUtils.isEmpty(mateSocialUid)) {
			if (!mateSocialUid.equals(UserModel.getUserSocialUid())) {
				// Only a row that already exists is refreshed. This method never creates one.
				MatesFromChat mate = getModelIfExists(mateSocialUid);
				if (mate != null) {
					MatesModel matesModel = MatesModel.getModelToUid(mateSocialUid);
					copyDataOfMate(mate, matesModel);
				}
			}
		}
	}

	private static void copyDataOfMate(MatesFromChat mate, MatesModel matesModel) {
		// Fields are copied and the row saved only when the source has a non-empty name. Otherwise
		// the chat row keeps what it already had.
		if (matesModel != null && !TextUtils.isEmpty(matesModel.getMateName())) {
			mate.setDistanceMiles(matesModel.getDistanceMiles());
			mate.setFavorites(matesModel.isFavorites());
			mate.setIgnored(matesModel.isIgnored());
			mate.setLargeUri(matesModel.getLargeUri());
			mate.setSmallUri(matesModel.getSmallUri());
			mate.setMateAge(matesModel.getMateAge());
			mate.setMateGender(matesModel.getMateGender());
			mate.setPhotoId(matesModel.getPhotoId());
			mate.setMateName(matesModel.getMateName());
			mate.save();
		}
	}

	public static ArrayList<MatesFromChat> getAllMatesFromChat() {
		ArrayList<MatesFromChat> result = new ArrayList<>();
		// Rows flagged Ignored are left out. At most 2500 rows come back, oldest first. The result
		// is always a list, empty when nothing matches.
		List<MatesFromChat> list = new Select().from(MatesFromChat.class).
				where("Ignored != ?", true).
				limit(2500).
				orderBy("_id ASC").
				execute();
		if (list != null) {
			for (MatesFromChat model : list) {
				result.add(model);
			}
		}

		return result;
	}

	/*
	Удаляем контакт из базы
	 */
	public static void deleteMate(@NonNull String mateSocialUid) {
		new Delete().from(MatesFromChat.class).where("FacebookUid = ?", mateSocialUid).execute();
	}

	/*
	Ставим отметку о подписке пользователя на чат.
	 */
	public static void chatSubscribe(String facebookUid, boolean isSubscribe) {
		 // An unknown uid changes nothing. No row is created just to hold the subscription flag.
		 MatesFromChat matesModel = new Select().
				from(MatesFromChat.class).
				where("FacebookUid = ?", facebookUid).
				executeSingle();

		if (matesModel != null) {
			matesModel.setIsSubscribe(isSubscribe);
			matesModel.save();
		}
	}

	/**
	 * Returns null when no row has this uid, unlike getModelToUid, which creates one.
	 */
	public static MatesFromChat getModelIfExists(String mateUid) {
		return new Select().
				from(MatesFromChat.class).
				where("FacebookUid = ?", mateUid).executeSingle();
	}
}
