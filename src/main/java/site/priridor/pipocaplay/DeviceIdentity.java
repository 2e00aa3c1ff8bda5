package site.priridor.pipocaplay;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * The identifiers the licence server knows this device by, all kept in Prefs:
 * a device id short enough for a person to read out to support (e.g. "K7QM-2XVA-9HDR"), replaced
 * by the server's id once the server gives one; an install key, a random UUID made once per
 * install; and a hardware key, a SHA-256 of stable device facts that survives a reinstall.
 * Methods are synchronized so two threads never generate two different ids.
 */
public final class DeviceIdentity {
    private static final String DEVICE_ID = "device_id";
    private static final String INSTALL_KEY = "device_install_key";
    // No 0/O or 1/I, so the id cannot be misread when typed by hand.
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private DeviceIdentity() {}

    /** Generated once (three groups of four characters) and stored; the server's id wins later. */
    public static synchronized String deviceId(Context context) {
        String id = Prefs.s(context, DEVICE_ID);
        if (!id.isEmpty()) return id;
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            if (i > 0 && i % 4 == 0) sb.append('-');
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        id = sb.toString();
        Prefs.put(context, DEVICE_ID, id);
        return id;
    }

    public static synchronized String installKey(Context context) {
        String key = Prefs.s(context, INSTALL_KEY);
        if (key.isEmpty()) {
            key = UUID.randomUUID().toString();
            Prefs.put(context, INSTALL_KEY, key);
        }
        return key;
    }

    /** Hex SHA-256 of the Build fields and ANDROID_ID; the same on every call for one device. */
    public static String hardwareKey(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ignored) {
        }
        String facts = Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.DEVICE
                + "|" + Build.BOARD + "|" + Build.HARDWARE + "|" + (androidId == null ? "" : androidId);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(facts.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            return hex.toString();
        } catch (Exception e) {
            // SHA-256 is always present on Android; this only keeps the signature simple.
            return Integer.toHexString(facts.hashCode());
        }
    }

    /** Stores the id the licence server assigned, so deviceId returns it from then on. Blank is ignored. */
    public static synchronized void adoptServerId(Context context, String serverId) {
        String id = serverId == null ? "" : serverId.trim();
        if (!id.isEmpty()) Prefs.put(context, DEVICE_ID, id);
    }
}
