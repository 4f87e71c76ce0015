/*
 * Holds the app-wide string keys, request codes and enums, plus one shared "yyyy-MM-dd" formatter
 * that turns a Date into a day key. The chat and date tables store and query by those day keys, so
 * every caller must get its formatter here for keys to match. The MESSAGE_TYPE integers are the
 * values kept in the chat table's MessageType column.
 */
package us.talvotix.Database;

import android.support.annotation.NonNull;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Constants {

	private static SimpleDateFormat simpleDateFormat;

	/**
	 * This single SimpleDateFormat is created lazily and shared by every caller. SimpleDateFormat
	 * keeps internal state, so formatting and parsing are synchronized for callers on several
	 * threads. Locale.US keeps the digits ASCII, so day keys compare equal across device locales.
	 */
	public static synchronized SimpleDateFormat getSimpleDateFormat() {
		if (simpleDateFormat == null) {
			// The no-argument-buffer calls DateFormat.format(Date) and DateFormat.parse(String)
			// route through these two overloads, so callers get the locking without calling
			// anything special. The lock is the formatter instance. The formatter uses the
			// device's default time zone, so parsing a day key gives that day's midnight in local
			// time. The chat separator rows rely on this for their timestamps.
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US) {
				@Override
				public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
					return super.format(date, toAppendTo, pos);
				}

				@Override
				public synchronized Date parse(String text, ParsePosition pos) {
					return super.parse(text, pos);
				}
			};
		}
		return simpleDateFormat;
	}

	/**
	 * Tag passed to Log.e by the database classes, so their errors can be filtered together.
	 */
	public static final String LOG = "TalvoTix_LOG";
	public static final String PAGE = "PAGE";
	public static final String MATE_UID = "MATE_UID";
	public static final String MATE_NAME = "MATE_NAME";

	private static final String GOOGLE = "Google";
	private static final String FACEBOOK = "Facebook";

	public static final String FEMALE = "female";
	public static final String MALE = "male";
	public static final String PICTURES_PAGE = "PICTURES_PAGE";
	public static final String DETAILS_FOR_FILM = "DETAILS_FOR_FILM";
	public static final String SETTINGS_PAGE = "SETTINGS_PAGE";
	public static final String TICKET_URL = "TICKET_URL";
	public static final String START_DATE = "startDate";
	
	public static final String DATE_FOR_FILM = "DATE_FOR_FILM";
	public static final String DATE = "DATE";
	public static final String DAYS = "days";
	public static final String ROOT_ID = "ROOT_ID";
	public static final String UPDATE_DATE = "UPDATE_DATE";
	public static final String PARSED_MOVIES_FOR_DATE = "PARSED_MOVIES_FOR_DATE";
	public static final String PARSED_SHOWTIMES_FOR_DATE = "PARSED_SHOWTIMES_FOR_DATE";
	public static final String INTERESTED = "INTERESTED";

	public static final String FORMAT_STANDART = "Standard";
	public static final String FORMAT_IMAX = "IMAX";
	public static final String FORMAT_IMAX_3D = "IMAX 3D";
	public static final String FORMAT_REAL_3D = "Real 3D";

	/**
	 * These two action strings start with the app package name, which keeps them apart from other
	 * apps' broadcasts.
	 */
	public static final String INTENT_GPS_UPDATE = "us.talvotix.GPS_UPDATE";
	public static final String INTENT_MOVIES_UPDATE = "us.talvotix.MOVIES_UPDATE";
	public static final String STOP_MOVIES_UPDATE = "STOP_MOVIES_UPDATE";


	/**
	 * Five distinct integers, 101 to 105. They stay distinct so that a result or notification can
	 * be matched back to its sender by value.
	 */
	public class EXTRA {
		public static final int NOTIFICATIONS_ID = 101;
		public static final int RC_SIGN_IN = 102;
		public static final int GOOGLE_PLUS_ACCOUNT = 103;
		public static final int GET_TOKEN = 104;
		public static final int TAKE_PHOTO_FROM_CAMERA = 105;
	}

	public enum ACTION {
		CHAT_LIST,
		MATE_PROFILE,
		CHAT_WITH_MATE
	}

	public enum PROVIDER {
		google,
		facebook;

		/**
		 * Matching is exact and case-sensitive against the constant names, so only "google" or
		 * "facebook" map to a display name. Any other input, including "Google", yields an empty
		 * string rather than null.
		 */
		public static String getProviderName(@NonNull String provider) {
			if (google.name().equals(provider)) return GOOGLE;
			if (facebook.name().equals(provider)) return FACEBOOK;
			return "";
		}
	}

	// 0 - день, 1 - пришло, 2 пришел документ, 3 - пришла картинка, 4 - отправлено, 5 - отправлен документ, 6 - отправлена картинка
	public class MESSAGE_TYPE {
		public static final int DATE_SEPARATOR = 0;
		public static final int RECEIVED_MESSAGE = 1;
		public static final int RECEIVED_FILE = 2;
		public static final int RECEIVED_IMAGE = 3;
		public static final int SENT_MESSAGE = 4;
		public static final int SENT_FILE = 5;
		public static final int SENT_IMAGE = 6;
		public static final int TYPED = 7;
		/**
		 * This int is separate from the String constant ARCHIVE declared at the end of this class.
		 * They share a name but not a type.
		 */
		public static final int ARCHIVE = 8;
		public static final int EMPTY = -1;
	}

	public enum SEX {
		MAN,
		WOMAN
	}

	public enum UTIL_TEXTS {
		TERMS,
		POLICY
	}

	public enum USE_GEOLOCATION {
		SYSTEM,
		MANUAL,
		NOT_SET
	}

	public enum CHANGE_MATE_STATUS {
		ADD,
		REMOVE,
		IGNORE
	}

	public final static String ADD_USER_PHOTO = "ADD_USER_PHOTO";
	public final static String SET_PROFILE_PICTURE = "SET_PROFILE_PICTURE";
	public final static String PHOTO_BUTTON = "PHOTO_BUTTON";
	public final static String PARSED_PHOTOS = "PARSED_PHOTOS";
	public final static String PHOTO_ID = "PHOTO_ID";
	public final static String MATES_PAGE = "MATES_PAGE";
	public final static String PROFILE_PAGE = "PROFILE_PAGE";
	public static final String CHAT_PAGE = "CHAT_PAGE";
	public final static String MOVIES_PAGE = "MOVIES_PAGE";
	public final static String GCM_UPDATE_TOKEN = "GCM_UPDATE_TOKEN";
	public final static String GCM_ERROR = "GCM_ERROR";
	public final static String USER_UPDATED = "USER_UPDATED";
	public final static String USER = "USER";
	public final static String GCM_RECEIVED_MESSAGE = "GCM_RECEIVED_MESSAGE";
	public static final String LOG_OUT = "LOG_OUT";
	public static final String PAGE_MATES = "PAGE_MATES";
	public static final String PARSED_MATES = "PARSED_MATES";
	public static final String BLOCK_MATE = "BLOCK_MATE";
	public static final String IGNORED_MATE = "IGNORED_MATE";
	public static final String PROFILE_SENDER = "PROFILE_SENDER";
	public static final String MOVIES_SENDER = "MOVIES_SENDER";
	public static final String CHAT_SERVICE_SENDER = "CHAT_SERVICE_SENDER";
	public final static String EVENT_SUCCESSFUL_PARSE_MATE = "EVENT_SUCCESSFUL_PARSE_MATE";
	public final static String WE_NEED_UPDATE_MATES_LIST = "WE_NEED_UPDATE_MATES_LIST";
	public final static String CHANGE_INTERESTED = "CHANGE_INTERESTED";
	public static final String FACEBOOK_UID = "FACEBOOK_UID";
	public static final String UPLOAD_ERROR = "UPLOAD_ERROR";
	public final static String INTERNET_CONNECTED = "INTERNET_CONNECTED";
	public final static String SHOW_LOCATION_DIALOG = "SHOW_LOCATION_DIALOG";
	public final static String USER_PROFILE_UPDATED = "USER_PROFILE_UPDATED";
	public final static String GCM_PACKET_TAG = "us.talvotix";
	public static final String CHAT_MATE_REMOVE_POSITION = "CHAT_MATE_REMOVE_POSITION";
	public final static String INFO_MAY_CHANGED = "INFO_MAY_CHANGED";
	public final static String PAGE_CHANGED = "PAGE_CHANGED";
	public final static String ALL_CHATS_MARK_AS_READ = "ALL_CHATS_MARK_AS_READ";
	public final static String WE_NEED_UPDATE_MATE = "WE_NEED_UPDATE_MATE";
	public static final String ARCHIVE = "ARCHIVE";
}
