package mobi.zalmerix.Romano;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean DEBUG_ADS = false;
  public static final String APPLICATION_ID = "mobi.zalmerix.Romano";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 59;
  public static final String VERSION_NAME = "2.4";
}
