package com.brarevex.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
public static final String BUILD_TYPE = "debug";
  public static final String APPLICATION_ID = "com.brarevex.app.debug";
  public static final int VERSION_CODE = 11087;
  public static final String VERSION_NAME = "1.1.87";
}
