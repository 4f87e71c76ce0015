package us.talvotix.Database;

import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * One table holds date separators, chat messages and placeholder rows; the MessageType column
 * tells them apart, and BaseColumns._ID is the primary key.
 */
@Table(name = "ChatMessage", id = BaseColumns._ID)
public class ChatMessageModel extends Model {

	@Column(name = "StanzaId")
	private String StanzaId;
	@Column(name = "MessageTimestamp")
	private Date timeStamp;
	@Column(name = "MessageType")            // 0 - день, 1 - пришло, 2 пришел документ, 3 - пришла картинка, 4 - отправлено, 5 - отправлен документ, 6 - отправлена картинка
	private int messageType;
	@Column(name = "MessageBody")
	private String messageBody;
	@Column(name = "MessageDay")
	private String day;
	@Column(name = "MateUid")
	private String mateUid;
	@Column(name = "MyUid")
	private String myUid;
	@Column(name = "Read")
	private boolean read;
	@Column(name = "Delivered")
	private boolean delivered;

	/**
	 * This single shared instance is created lazily by typedModel() and is never saved by this
	 * class.
	 */
	private static ChatMessageModel typedModel;

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public String getStanzaId() {
		return StanzaId;
	}

	public void setStanzaId(String stanzaId) {
		this.StanzaId = stanzaId;
	}

	public boolean isDelivered() {
		return delivered;
	}

	public void setDelivered(boolean delivered) {
		this.delivered = delivered;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getMateUid() {
		return mateUid;
	}

	public void setMateUid(String mateUid) {
		this.mateUid = mateUid;
	}

	public String getMyUid() {
		return myUid;
	}

	public void setMyUid(String myUid) {
		this.myUid = myUid;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String value) {
		messageBody = value;
	}

	/*
	Получаем список из 1000 максимум сообщений от контакта
	 */
	@Nullable
	public static List<ChatMessageModel> getChatsList(@NonNull String mateUid) {
		// This returns null if the query throws; otherwise it returns the newest 1000 rows for the
		// mate at most.
		List<ChatMessageModel> list = null;
		try {
			list = new Select().from(ChatMessageModel.class).
					where("MateUid = ?", mateUid).
					limit(1000).
					orderBy("MessageTimestamp DESC").
					execute();
		} catch (Exception e) {
			Log.e(Constants.LOG, "ChatMessageModel.class -> getChatsList() -> Select from database has closed with error");
		}

		return list;
	}

	/*
	Добавляем сообщение в базу данных
	 */
	@NonNull
	public static boolean addMessageToDatabase(
			@NonNull Date timeStamp,
			@NonNull int messageType,
			@NonNull String mateUid,
			String messageBody,
			String stanzaId) {

		ChatMessageModel model;
		boolean result = false;
		// A message whose mate uid equals the user's own uid is never stored, and the method then
		// returns false.
		boolean ignored = mateUid.equals(UserModel.getUserSocialUid());

		try {
			if (!ignored) {
				// обрабатываем день
				SimpleDateFormat simpleDateFormat = Constants.getSimpleDateFormat();
				// The day key uses the shared yyyy-MM-dd format, so a message on 5 March 2016
				// gives "2016-03-05". There is one separator row per mate per day.
				String queryDay = simpleDateFormat.format(timeStamp);

				model = new Select().from(ChatMessageModel.class).
						where("MessageDay = ?", queryDay).
						and("MessageType = ?", Constants.MESSAGE_TYPE.DATE_SEPARATOR).
						and("MateUid = ?", mateUid).
						executeSingle();
				// The first message of a day for this mate creates the separator, stamped at the
				// day's start so the day's messages sort after it. It is marked read so it never
				// counts as unread.
				if (model == null) {
					model = new ChatMessageModel();
					model.setDay(queryDay);
					model.setTimeStamp(simpleDateFormat.parse(queryDay));
					model.setMessageType(Constants.MESSAGE_TYPE.DATE_SEPARATOR);
					model.setMateUid(mateUid);
					model.setRead(true);
					model.save();
				}

				// Any type other than ARCHIVE gets a fresh row that starts unread and undelivered.
				// Later calls to setDelivered and setLastMessageAsRead flip those flags. An ARCHIVE
				// row is fresh too, so the day keeps its separator, and starts read and delivered.
				if (messageType != Constants.MESSAGE_TYPE.ARCHIVE) {
					model = new ChatMessageModel();
					model.setRead(false);
					model.setDelivered(false);
				} else {
					model = new ChatMessageModel();
					model.setRead(true);
					model.setDelivered(true);
				}
				model.setTimeStamp(timeStamp);
				model.setMessageType(messageType);
				model.setMateUid(mateUid);
				model.setMessageBody(messageBody);
				model.setStanzaId(stanzaId);
				model.save();
				// This is true only when every save above finished without an exception.
				result = true;
			}
		} catch (Exception e) {
			Log.e(Constants.LOG, "ChatMessageModel.class -> addMessageToDatabase() -> database work has closed with error");
		}

		return result;
	}

	/*
	ставим отметку о доставке сообщения
	 */
	public static boolean setDelivered(String stanzaId) {
		// This returns false when no row has the stanza id. Only one matching row is updated.
		boolean result = true;
		ChatMessageModel model = new Select().
				from(ChatMessageModel.class).
				where("StanzaId = ?", stanzaId).
				executeSingle();
		if (model != null) {
			model.setDelivered(true);
			model.save();
		} else {
			result = false;
		}
		return result;
	}

	/*
	ставим отметку о том, что все непрочитанные сообщения контакта прочитаны
	 */
	public static void setLastMessageAsRead(String mateUid) {
		// At most 10000 unread rows are marked per call.
		List<ChatMessageModel> listChatMessageModels = new Select().from(ChatMessageModel.class).where("MateUid = ?", mateUid).and("Read = ?", false).limit(10000).execute();
		for (ChatMessageModel messagaModel : listChatMessageModels) {
			if (!messagaModel.isRead()) {
				messagaModel.setRead(true);
				messagaModel.save();
			}
		}
	}

	public static List<ChatMessageModel> getLastUnreadMessages(String mateSocialUid) {
		return new Select().
				from(ChatMessageModel.class).
				where("MateUid = ?", mateSocialUid).
				and("Read = ?", false).
				and("MessageType = ?", Constants.MESSAGE_TYPE.RECEIVED_MESSAGE).
				limit(1000).
				orderBy("_id DESC")
				.execute();
	}

	/*
	Удалить сообщения контакта
	 */
	public static void deleteMessages(String mateUid) {
		new Delete().
				from(ChatMessageModel.class).
				where("MateUid = ?", mateUid).
				execute();
	}

	/*
	Полное удаление из базы данных
	 */
	public static void deleteAll() {
		// This matches every row with a positive id.
		new Delete().
				from(ChatMessageModel.class).
				where("_id > 0").
				execute();
	}

	/*
	создаем пустой или возвращаем последний объект сообщения для конкретного пользователя
	 */
	public static ChatMessageModel getLastMessage(String mateSocialUid) {
		List<ChatMessageModel> result = new Select().
				from(ChatMessageModel.class).
				where("MateUid = ?", mateSocialUid).
				limit(1000).
				orderBy("_id DESC").
				execute();

		ChatMessageModel modelResult;

		// With no rows, a new EMPTY placeholder is returned. It is not saved, so it never stands
		// before the chat's real messages.
		if (result != null && result.size() > 0) {
			modelResult = result.get(0);
		} else {
			modelResult = new ChatMessageModel();
			modelResult.setMateUid(mateSocialUid);
			modelResult.setTimeStamp(new Date());
			modelResult.setRead(true);
			modelResult.setMessageType(Constants.MESSAGE_TYPE.EMPTY);
			modelResult.setMessageBody("");
		}

		return modelResult;
	}

	/*
	Информер о том, что мы что-то напечатали.
	MessageType всегда одинаковый. Отличаться будет только время печатания
	 */
	public static ChatMessageModel typedModel() {
		// The instance is shared, so every caller holding it sees the timestamp refreshed on each
		// call.
		if (typedModel == null) {
			typedModel = new ChatMessageModel();
			typedModel.setMessageType(Constants.MESSAGE_TYPE.TYPED);
			typedModel.setDelivered(true);
			typedModel.setRead(true);
		}
		typedModel.setTimeStamp(new Date());
		return typedModel;
	}

	/*
	Возвращаем текст последнего непрочитанного сообщения контакта, если оно есть
	 */
	public static String getLastUnreadMessageIfExist(String mateSocialUid) {
		ChatMessageModel modelResult = null;
		String result = null;

		List<ChatMessageModel> list = new Select().
				from(ChatMessageModel.class).
				where("MateUid = ?", mateSocialUid).
				and("Read = ?", false).
				and("MessageType = ?", Constants.MESSAGE_TYPE.RECEIVED_MESSAGE).
				limit(1000).
				orderBy("_id DESC").
				execute();

		// With no unread received message, or an empty body, the result is null.
		if (list != null && list.size() > 0) {
			modelResult = list.get(0);
		}

		if (modelResult != null && !TextUtils.isEmpty(modelResult.getMessageBody())) {
			result = modelResult.getMessageBody();
		}

		return result;
	}

	/*
	удаляем только конкретное сообщение по ид _id
	 */
	public static void deleteMessageToId(long id) {
		new Delete().
				from(ChatMessageModel.class).
				where("_id = ?", id).
				execute();
	}
}
