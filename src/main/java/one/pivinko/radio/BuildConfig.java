package one.pivinko.radio;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "one.pivinko.radio";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "2.0.0";
  public static final String PLAY2_BASE_URL = "https://play2.radio.example";
}
