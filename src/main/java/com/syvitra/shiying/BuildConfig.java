package com.syvitra.shiying;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.syvitra.shiying";
  public static final String VERSION_NAME = "2.0";
  public static final int VERSION_CODE = 2;
  public static final String UPDATE_URLS = "https://updates.example/version.json,https://fastly.jsdelivr.net/gh/example-user/app-update@main/version.json";
}
