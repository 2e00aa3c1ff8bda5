package site.priridor.pipocaplay;

public final class BuildConfig {
    public static final String APPLICATION_ID = "site.priridor.mobile";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.0.3";
    public static final int VERSION_CODE = 4;
    public static final boolean VPS_UPDATES_ENABLED = true;
}
