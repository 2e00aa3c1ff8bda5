/*
 * Collects the app's fixed settings in one class that cannot be instantiated: site, server and
 * support contacts, update manifest and package locations, item limits for the home screen, search
 * and category lists, and license polling periods.
 */
package site.priridor.pipocaplay;

public final class AppConfig {
    public static final String SITE = "https://media-portal.example";
    public static final String MASTER_GATEWAY_DNS = "https://media-portal.example";
    public static final String SUPPORT_DISPLAY = "(00) 90000-0000";
    public static final String SUPPORT_NUMBER = "5500900000000";
    public static final String LIST_PAGE_URL = "https://media-portal.example/lista";

    public static final String UPDATE_JSON_URL = "https://media-portal.example/app/mobile/update.json";
    public static final String UPDATE_APK_URL = "https://media-portal.example/app/mobile/app-mobile.apk";

    public static final int HOME_LIVE = 12;
    public static final int HOME_MOVIES = 12;
    public static final int HOME_SERIES = 12;
    public static final int SEARCH_MAX_RESULTS = 120;
    public static final int CATEGORY_MAX_ITEMS = 12000;

    /**
     * Both periods are in milliseconds: 60_000 is one minute and 10_000 is ten seconds.
     */
    public static final long LICENSE_POLL_FOREGROUND_MS = 60_000L;
    public static final long LICENSE_POLL_ACCESS_MS = 10_000L;

    private AppConfig() {}
}
