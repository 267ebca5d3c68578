package com.solrorix.tupinche.talktime;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solrorix.tupinche.talktime";
  @Deprecated
  public static final String PACKAGE_NAME = "com.solrorix.tupinche.talktime";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final String VERSION_NAME = "";
  public static final int VERSION_CODE = 1;
}
