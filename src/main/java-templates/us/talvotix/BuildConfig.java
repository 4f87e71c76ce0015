package us.talvotix;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "us.talvotix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.6";
  // Fields from the variant
  public static final String BASE_URL_API = "${buildconfig.BASE_URL_API}";
  public static final String BASE_URL = "${buildconfig.BASE_URL}";
  public static final String CHAT_SERVER = "${buildconfig.CHAT_SERVER}";
  public static final String DEFAULT_AVATAR_URL = "${buildconfig.DEFAULT_AVATAR_URL}";
  public static final long UPDATE_TIME = 600000;
  public static final long GPS_UPDATE_TIME = 540000;
  // Fields from build type: release
  public static final boolean LOG = false;
}
