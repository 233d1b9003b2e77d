package app.norreLia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.norreLia";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.1.26";
  public static final int VERSION_CODE = 56;
}
