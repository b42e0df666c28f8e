package cz.melleza.grada.ebookreader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.melleza.grada.ebookreader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 222;
  public static final String VERSION_NAME = "0.2.0";
  public static final String API_ENDPOINT = "https://www.reader-service.example/";
  public static final String BROWSE_URL = "https://www.reader-service.example";
  public static final String LOGIN_URL = "https://www.reader-service.example/Account/DeviceLogin?deviceId=";
  public static final String DBName = "bookportDb";
  public static final int DBVersion = 12;
}
