package app.pelritor;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.pelritor";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final String API_BASE_URL = "https://api.callservice.example/";
}
