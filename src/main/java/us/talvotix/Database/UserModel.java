/*
 * Persists the app's user profile, session tokens and preference flags as an ActiveAndroid row in
 * the UserModel table, with typed getters and setters over its columns. The other static helpers
 * go through getCurrentUserModel, which loads the row or creates and saves a blank one, so callers
 * never get null. Enum-valued settings are stored as the enum's name string and mapped back on
 * read, with fallbacks for null or unknown strings. The shown setters only assign in memory, and a
 * change reaches the database only when save() is called, as deleteAll does after clearing the
 * session fields.
 */
package us.talvotix.Database;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@Table(id = "_id", name = "UserModel")
public class UserModel extends Model {

    /**
     * The strings in these annotations are the database column names, and several differ from
     * their fields (weHaveTheme is Theme, mateUidFromChat is OpenedChat, sex is DefaultSex).
     * Renaming a field is harmless, but editing a name string points the field at a different
     * column.
     */
    @Column(name = "Name")           private String  name;
    @Column(name = "Email")          private String  email;
    /**
     * Holds a Constants.SEX name, written only through setDefaultSex and read through
     * getDefaultSex.
     */
    @Column(name = "DefaultSex")     private String  sex;
    @Column(name = "Birthday")       private Date    birthday;
    @Column(name = "Location")       private String  location;
    @Column(name = "Longitude")      private String  longitude;
    @Column(name = "Latitude")       private String  latitude;
    @Column(name = "Gender")         private String  gender;
    @Column(name = "PhotoId")        private String  photoId;
    @Column(name = "PhotoSmallUri")  private String  photoSmallUri;
    @Column(name = "PhotoLargeUri")  private String  photoLargeUri;
    @Column(name = "GoogleAuth")     private boolean googleAuth;
    @Column(name = "FacebookAuth")   private boolean facebookAuth;
    @Column(name = "Theme")          private boolean weHaveTheme;
    @Column(name = "Vibrate")        private boolean vibrateOff;
    @Column(name = "Notifications")  private boolean notificationsOff;
    @Column(name = "OpenedChat")     private String  mateUidFromChat;
    @Column(name = "SocialUid")      private String  socialUid;
    @Column(name = "SocialToken")    private String  socialToken;
    @Column(name = "ServerToken")    private String  serverToken;
    @Column(name = "SynchronizedTime") private long synchronizedTime;
    @Column(name = "Provider")       private String  provider;
    @Column(name = "TermsOfService") private String  termsOfService;
    @Column(name = "PrivacyPolice")  private String  privacyPolice;

    @Column(name = "ChatURL")        private String  chatUrl;
    @Column(name = "UpdateTime")     private long    updateTime;

    @Column(name = "FilterDistance") private double  filterDistance;
    @Column(name = "FilterMinAge")   private int     filterMinAge;
    @Column(name = "FilterMaxAge")   private int     filterMaxAge;
    @Column(name = "FilterGender")   private String  filterGender;
    @Column(name = "FilterFavorites")private boolean filterFavorites;

    @Column(name = "GcmToken")       private String  gcmToken;
    @Column(name = "GoogleAccountName") private String googleAccountName;

    public String getGoogleAccountName() {
        return googleAccountName;
    }
    public void setGoogleAccountName(String accountName) {
        googleAccountName = accountName;
    }

    public String getGcmToken() {
        return gcmToken;
    }
    public void setGcmToken(String token) {
        gcmToken = token;
    }

    public boolean isFilterFavorites() {
        return filterFavorites;
    }
    public void setFilterFavorites(boolean filterFavorites) {
        this.filterFavorites = filterFavorites;
    }

    public String getFilterGender() {
        return filterGender;
    }
    public void setFilterGender(String gender) {
        this.filterGender = gender;
    }

    public int getFilterMaxAge() {
        return filterMaxAge;
    }
    public void setFilterMaxAge(int age) {
        this.filterMaxAge = age;
    }

    public int getFilterMinAge() {
        return filterMinAge;
    }
    public void setFilterMinAge(int age) {
        this.filterMinAge = age;
    }

    public double getFilterDistance() {
        return filterDistance;
    }
    public void setFilterDistance(double distance) {
        this.filterDistance = distance;
    }

    /**
     * Holds a Constants.USE_GEOLOCATION name, or null when never set. Read it only through
     * getUseGeolocation, which handles the null case.
     */
    @Column(name = "UseGeolocation") private String useGeolocation;

    private String getGeolocation() {
        return useGeolocation;
    }
    private void setGeolocation(String geolocation) {
        useGeolocation = geolocation;
    }

    /**
     * Maps the stored string back to the enum. The exact SYSTEM or MANUAL name gives that value,
     * and null or any other string gives NOT_SET.
     */
    public Constants.USE_GEOLOCATION getUseGeolocation() {
        return (Constants.USE_GEOLOCATION.SYSTEM.name().equals(getGeolocation()))
                ? Constants.USE_GEOLOCATION.SYSTEM
                : (Constants.USE_GEOLOCATION.MANUAL.name().equals(getGeolocation()))
                    ? Constants.USE_GEOLOCATION.MANUAL : Constants.USE_GEOLOCATION.NOT_SET;
    }
    /**
     * Any argument other than SYSTEM, including NOT_SET and null, is stored as MANUAL. After this
     * has been called, getUseGeolocation returns only SYSTEM or MANUAL.
     */
    public void setUseGeolocation(Constants.USE_GEOLOCATION geolocation) {
        if (Constants.USE_GEOLOCATION.SYSTEM == geolocation)
            setGeolocation(Constants.USE_GEOLOCATION.SYSTEM.name());
        else
            setGeolocation(Constants.USE_GEOLOCATION.MANUAL.name());
    }

    public String getTermsOfService() {
        return termsOfService;
    }
    public void setTermsOfService(String termsOfService) {
        this.termsOfService = termsOfService;
    }

    public String getPrivacyPolice() {
        return privacyPolice;
    }
    public void setPrivacyPolice(String privacyPolice) {
        this.privacyPolice = privacyPolice;
    }

    public String getLongitude() {
        return longitude;
    }
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    private String getSex() {
        return sex;
    }
    private void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * Only the stored MAN name reads as MAN, and null, WOMAN or any other string reads as WOMAN.
     */
    public Constants.SEX getDefaultSex() {
        return (Constants.SEX.MAN.name().equals(getSex())) ? Constants.SEX.MAN : Constants.SEX.WOMAN;
    }
    /**
     * Any input other than MAN, null included, is stored as WOMAN.
     */
    public void setDefaultSex(Constants.SEX sex) {
        if (Constants.SEX.MAN == sex) setSex(Constants.SEX.MAN.name());
        else setSex(Constants.SEX.WOMAN.name());
    }

    public boolean isWeHaveTheme() {
        return weHaveTheme;
    }
    public void setWeHaveTheme(boolean weHaveTheme) {
        this.weHaveTheme = weHaveTheme;
    }

    public boolean isFacebookAuth() {
        return facebookAuth;
    }
    public void setFacebookAuth(boolean facebookAuth) {
        this.facebookAuth = facebookAuth;
    }

    public boolean isGoogleAuth() {
        return googleAuth;
    }
    public void setGoogleAuth(boolean googleAuth) {
        this.googleAuth = googleAuth;
    }

    public boolean isNotificationsOff() {
        return notificationsOff;
    }
    public void setNotificationsOff(boolean isNotificationsOff) {
        this.notificationsOff = isNotificationsOff;
    }

    public boolean isVibrateOff () {
        return vibrateOff;
    }
    public void setVibrateOff (boolean isVibrateOff) {
        vibrateOff = isVibrateOff;
    }

    public String getMateUidFromChat() {
        return mateUidFromChat;
    }
    public void setMateUidFromChat(String uid) {
        mateUidFromChat = uid;
    }

    public String getSocialToken() {
        return socialToken;
    }
    public void setSocialToken(String socialToken) {
        this.socialToken = socialToken;
    }

    public String getPhotoId() {
        return photoId;
    }
    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getPhotoSmallUri() {
        return photoSmallUri;
    }
    public void setPhotoSmallUri(String uri) {
        photoSmallUri = uri;
    }

    public String getPhotoLargeUri() {
        return photoLargeUri;
    }
    public void setPhotoLargeUri(String uri) {
        photoLargeUri = uri;
    }

    public String getUserName() {
        return name;
    }

    public String getUserEmail() {
        return email;
    }

    public String getUserGender() {
        return gender;
    }

    /**
     * A missing birthday is replaced by the current time and kept in the field, so this never
     * returns null. The substitute is written to the database only if save() is called later.
     */
    public Date getUserBirthday() {
        if (birthday == null)
            birthday = new Date(System.currentTimeMillis());
        return birthday;
    }

    /**
     * Null becomes an empty string and is kept in the field, so callers such as hasLocation get ""
     * rather than null.
     */
    public String getUserLocation() {
        if (location == null)
            location = "";
        return location;
    }

    public void setUserName(String name) {
        this.name = name;
    }

    public void setUserEmail(String email) {
        this.email = email;
    }

    public void setUserGender(String gender) {
        this.gender = gender;
    }

    public void setUserBirthday(Date date) {
        birthday = date;
    }

    public void setUserLocation(String userLocation) {
        location = userLocation;
    }

    public String getSocialUid() {
        return socialUid;
    }

    public void setSocialUid(String uid) {
        socialUid = uid;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public String getServerToken() {
        return serverToken;
    }

    /**
     * Each call fetches the row through getCurrentUserModel, so it may create a blank row. The
     * token is null if never set and "" after deleteAll.
     */
    public static String getUserServerToken() {
        return getCurrentUserModel().getServerToken();
    }

    public static String getUserSocialUid() {
        return getCurrentUserModel().getSocialUid();
    }

    public long getSynchronizedTime() {
        return synchronizedTime;
    }

    public void setSynchronizedTime(long time) {
        this.synchronizedTime = time;
    }

    /**
     * Resets the current row's account, session, photo and auth fields and saves it, without
     * deleting any row. It leaves filter distance, ages and gender, theme, vibrate, notifications,
     * geolocation mode, sex, gender, coordinates, chat URL and Google account name as they were.
     */
    public static void deleteAll() {
        UserModel userModel = getCurrentUserModel();
        userModel.setUserName("");
        userModel.setUserEmail("");
        userModel.setPhotoId("");
        userModel.setPhotoSmallUri("");
        userModel.setPhotoLargeUri("");
        userModel.setSocialUid("");
        userModel.setServerToken("");
        userModel.setSocialToken("");
        userModel.setMateUidFromChat("");
        userModel.setGoogleAuth(false);
        userModel.setFacebookAuth(false);
        userModel.setFilterFavorites(false);
        userModel.setGcmToken("");
        // With null here, the next getUserBirthday call substitutes the current time, so
        // hasBirthday reports false until a real date is set.
        userModel.setUserBirthday(null);
        userModel.setUserLocation("");
        userModel.setSynchronizedTime(0);
        userModel.setProvider(null);
        userModel.save();
    }

    /**
     * Selects with SQLite's last_insert_rowid() as the WHERE expression, and executeSingle yields
     * the first matching row or null. On null, a blank model is created and saved at once, which
     * gives it an id so later saves update that same row.
     */
    @NonNull
    public static UserModel getCurrentUserModel() {
        UserModel userModel = new Select().from(UserModel.class)
                .where("last_insert_rowid() ")
                .executeSingle();
        if (userModel == null) {
            userModel = new UserModel();
            userModel.save();
        }
        return userModel;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getChatUrl() {
        return chatUrl;
    }

    public void setChatUrl(String chatUrl) {
        this.chatUrl = chatUrl;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public static boolean hasLocation() {
        return !TextUtils.isEmpty(getCurrentUserModel().getUserLocation());
    }

    public static boolean hasGender() {
        return !TextUtils.isEmpty(getCurrentUserModel().getUserGender());
    }

    /**
     * Returns whether the stored birthday falls before a cutoff one day past the date 18 years
     * back. It builds today's month and day in the year 18 back, parses that with the shared
     * Constants format, then adds a day.
     */
    public static boolean hasBirthday() {
        boolean adult = true;
        long old18years = 0;
        Calendar calendar = Calendar.getInstance();
        int nowYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to get the month number written into the
        // date string.
        int nowMonth = calendar.get(Calendar.MONTH) + 1;
        int nowDay = calendar.get(Calendar.DAY_OF_MONTH);

        int year18 = nowYear - 18;
        SimpleDateFormat simpleDateFormat = Constants.getSimpleDateFormat();
        String oldTime = year18 + "-" + nowMonth + "-" + nowDay;

        // A ParseException leaves old18years at 0. Example: if the parsed instant is T, a birthday
        // at T gives T < T + DAY_IN_MILLIS and counts as adult, while one at T plus a full day
        // does not.
        try {
            // one day in milliseconds
            old18years = simpleDateFormat.parse(oldTime).getTime() + DateUtils.DAY_IN_MILLIS;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        UserModel userModel = getCurrentUserModel();
        Date userBirthday = userModel.getUserBirthday();
        // Because getUserBirthday substitutes now for a missing date, and now is later than the
        // cutoff, an unset birthday yields false. With a cutoff of 0, every birthday at or after
        // the epoch also yields false.
        if (userModel.getUserBirthday() == null
                || userBirthday.getTime() >= old18years) adult = false;
        return adult;
    }
}
