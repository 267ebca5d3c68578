package com.solrorix.tupinche;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
    public final static String APPLICATION_ID = "com.solrorix.tupinche";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "";
    public final static int VERSION_CODE = 23;
    public final static String VERSION_NAME = "";

    /**
     * @deprecated Use {@link #APPLICATION_ID} instead
     */
    @Deprecated
    public final static String PACKAGE_NAME = "com.solrorix.tupinche";
}
