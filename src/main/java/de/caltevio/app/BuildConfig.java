package de.caltevio.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "de.caltevio.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 110001;
  public static final String VERSION_NAME = "11.0.1";
  public static final String LOSTURBEX_API_BASE_URL = "https://backend.example";
  public static final String GOOGLE_MAPS_API_KEY = "";
  public static final String PLAY_PRODUCT_ID_COUNTRY = "losturbex_country";
}
