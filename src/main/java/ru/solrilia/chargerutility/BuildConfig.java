package ru.solrilia.chargerutility;

/** Auto-generated build configuration constants. */
public final class BuildConfig {

    public static final boolean ANT_TEST = false;
    public static final String APPLICATION_ID = "ru.solrilia.chargerutility";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 31;
    public static final String VERSION_NAME = "0.5.1";

}
