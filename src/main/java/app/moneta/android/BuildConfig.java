package app.moneta.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.moneta";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "0.2.1";
  public static final String DEFAULT_SERVER_URL = "https://sync.example";
}
