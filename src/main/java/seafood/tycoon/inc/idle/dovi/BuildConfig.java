package seafood.tycoon.inc.idle.dovi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "seafood.tycoon.inc.idle.dovi";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.11.7";
  public static final int VERSION_CODE = 11107;
}
