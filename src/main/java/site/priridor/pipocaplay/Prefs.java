/*
 * Wraps the one private SharedPreferences file that all these settings share. Getters return an
 * empty string, 0 or false for absent keys. Each setter commits on its own with apply. A list
 * counts as present only when its dns, user and pass keys are all non-empty.
 */
package site.priridor.pipocaplay;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
    private static final String NAME = "pipoca_play_native_tv";

    private Prefs() {}

    public static SharedPreferences get(Context ctx) {
        return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String s(Context ctx, String key) {
        return get(ctx).getString(key, "");
    }

    public static long l(Context ctx, String key) {
        return get(ctx).getLong(key, 0L);
    }

    public static boolean b(Context ctx, String key) {
        return get(ctx).getBoolean(key, false);
    }

    /**
     * Lets the caller pick the default for an absent key, unlike the two-argument form, which
     * defaults to false.
     */
    public static boolean b(Context ctx, String key, boolean fallback) {
        return get(ctx).getBoolean(key, fallback);
    }

    /**
     * Null is stored as empty, so s never has to tell a missing key from a null write. apply
     * updates the in-memory values at once, so a following read sees the value.
     */
    public static void put(Context ctx, String key, String value) {
        get(ctx).edit().putString(key, value == null ? "" : value).apply();
    }

    public static void putLong(Context ctx, String key, long value) {
        get(ctx).edit().putLong(key, value).apply();
    }

    public static void putBool(Context ctx, String key, boolean value) {
        get(ctx).edit().putBoolean(key, value).apply();
    }

    /**
     * Removes every given key in a single edit and one apply.
     */
    public static void remove(Context ctx, String... keys) {
        SharedPreferences.Editor e = get(ctx).edit();
        for (String key : keys) e.remove(key);
        e.apply();
    }

    public static boolean hasOwnList(Context ctx) {
        return !s(ctx, "own_dns").isEmpty()
                && !s(ctx, "own_user").isEmpty()
                && !s(ctx, "own_pass").isEmpty();
    }

    public static boolean hasManagedList(Context ctx) {
        return !s(ctx, "managed_dns").isEmpty()
                && !s(ctx, "managed_user").isEmpty()
                && !s(ctx, "managed_pass").isEmpty();
    }
}
