/*
 * Keeps a size-capped text log of player events in app-private storage and lets the user see its
 * size, clear it or send it through a share chooser. Every entry goes through log, which holds a
 * shared lock, rotates the file to one previous copy once it reaches the byte limit, and appends a
 * timestamped line. Newlines in the detail are flattened, and URLs, stream paths and credential
 * parameters are masked. startSession writes a header entry with device and build facts.
 * safeEndpoint shrinks a stream address to scheme, host, port and a guessed format for logging.
 * I/O errors are swallowed.
 */
package site.priridor.pipocaplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class PlayerDiagnostics {
    private static final String DIR = "diagnostics";
    private static final String FILE = "priridor_player.log";
    private static final String FILE_OLD = "priridor_player_previous.log";
    /**
     * The limit is checked before each write, so a file can pass it by the one entry that crosses
     * it; the next write then rotates.
     */
    private static final long MAX_LOG_BYTES = 1_000_000L;
    /**
     * Serialises log, clear and rotation so appends, deletes and renames of the two files don't
     * interleave; summary and share read without it.
     */
    private static final Object LOCK = new Object();

    private PlayerDiagnostics() {}

    /**
     * The device part is manufacturer and model joined by a space and trimmed, so a missing part
     * leaves no stray space. The title is masked and cut to 100 characters, and the whole detail
     * is masked again in log.
     */
    public static void startSession(Context context, boolean live, String title) {
        String device = (Build.MANUFACTURER == null ? "" : Build.MANUFACTURER) + " " + (Build.MODEL == null ? "" : Build.MODEL);
        log(context, "SESSION_START",
                "build=TVBOX-1709J-LIVEFIX app=1.0.3/4"
                        + " android=" + safe(Build.VERSION.RELEASE) + " sdk=" + Build.VERSION.SDK_INT
                        + " device=" + safe(device.trim())
                        + " kind=" + (live ? "LIVE" : "VOD")
                        + " title=" + cleanTitle(title));
    }

    /**
     * Does nothing for a null context. The file is reopened in append mode for each entry and
     * closed by try-with-resources before the lock is released. A null event is written as empty,
     * and any failure drops the entry.
     */
    public static void log(Context context, String event, String detail) {
        if (context == null) return;
        synchronized (LOCK) {
            try {
                File file = getLogFile(context);
                // Rotating first means that once the limit is reached, the new entry starts a
                // fresh file.
                rotateIfNeeded(file);
                // Locale.US keeps the digits ASCII whatever the device locale is.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
                    writer.write(time);
                    writer.write(" | ");
                    writer.write(safe(event));
                    writer.write(" | ");
                    writer.write(clean(detail));
                    writer.newLine();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static File getLogFile(Context context) {
        // Creates the diagnostics directory under internal files on first use; the mkdirs result
        // is not checked.
        File directory = new File(context.getFilesDir(), DIR);
        if (!directory.exists()) directory.mkdirs();
        return new File(directory, FILE);
    }

    public static String summary(Context context) {
        try {
            File file = getLogFile(context);
            // A missing file and a zero-length file both give the empty-log message.
            if (!file.exists() || file.length() == 0L) {
                return context.getString(R.string.player_diag_empty);
            }
            // Rounds up to whole kilobytes with a floor of 1. For example, 1 byte gives
            // (1+1023)/1024 = 1, and 1025 bytes gives 2.
            long kb = Math.max(1L, (file.length() + 1023L) / 1024L);
            return context.getString(R.string.player_diag_ready, kb);
        } catch (Exception ignored) {
            return context.getString(R.string.player_diag_empty);
        }
    }

    /**
     * Deletes both the current and the rotated file under the lock. The directory stays, and
     * delete results are ignored.
     */
    public static void clear(Context context) {
        synchronized (LOCK) {
            try {
                File file = getLogFile(context);
                if (file.exists()) file.delete();
                File old = new File(file.getParentFile(), FILE_OLD);
                if (old.exists()) old.delete();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns false with no UI for a null activity, a missing or empty log, or any exception. It
     * returns true only after the chooser was started. Only the current file is sent, not the
     * rotated copy.
     */
    public static boolean share(Activity activity) {
        if (activity == null) return false;
        try {
            File file = getLogFile(activity);
            if (!file.exists() || file.length() == 0L) return false;
            // The authority is the package name plus ".fileprovider". It must match a FileProvider
            // declared for the app whose paths cover this file, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "PririDor Mobile - log do player");
            // Lets the chosen app read the content URI it receives.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.player_diag_share_title)));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Keeps only scheme, host, an optional port and a format guess from the path suffix, and drops
     * user info, path and query. For example, a path ending in ".M3U8" with port 8080 gives
     * "port=8080 type=HLS", and an unknown suffix gives "type=AUTO".
     */
    public static String safeEndpoint(String endpoint) {
        try {
            Uri uri = Uri.parse(endpoint == null ? "" : endpoint.trim());
            String scheme = safe(uri.getScheme());
            String host = safe(uri.getHost());
            int port = uri.getPort();
            // Lowercased so the suffix check ignores case.
            String path = safe(uri.getPath()).toLowerCase(Locale.ROOT);
            String fileType = path.endsWith(".m3u8") ? "HLS" : (path.endsWith(".ts") ? "TS" : (path.endsWith(".mpd") ? "DASH" : "AUTO"));
            StringBuilder out = new StringBuilder();
            out.append("scheme=").append(scheme.isEmpty() ? "?" : scheme);
            out.append(" host=").append(host.isEmpty() ? "?" : host);
            // getPort returns -1 when the address has no port, so the field is left out.
            if (port > 0) out.append(" port=").append(port);
            out.append(" type=").append(fileType);
            return out.toString();
        } catch (Exception ignored) {
            return "[redacted]";
        }
    }

    /**
     * Keeps one generation: the old copy is deleted, then the full log is renamed to it. The
     * renameTo result is ignored.
     */
    private static void rotateIfNeeded(File file) {
        try {
            if (!file.exists() || file.length() < MAX_LOG_BYTES) return;
            File old = new File(file.getParentFile(), FILE_OLD);
            if (old.exists()) old.delete();
            file.renameTo(old);
        } catch (Exception ignored) {
        }
    }

    private static String clean(String value) {
        // Replacing CR and LF keeps each entry on a single line, so entries stay split by line.
        String text = safe(value).replace('\n', ' ').replace('\r', ' ').trim();
        // Any http, https or rtsp URL, in any case, is replaced whole up to the next whitespace.
        text = text.replaceAll("(?i)\\b(?:https?|rtsp)://\\S+", "[url-redacted]");
        // Masks a live, movie or series segment followed by two more segments and the rest up to
        // whitespace, keeping the leading slash.
        text = text.replaceAll("(?i)/(?:live|movie|series)/[^/\\s]+/[^/\\s]+/[^\\s]+", "/[stream-redacted]");
        // Keeps the key and masks its value up to & or whitespace, so "user=a&pass=b" becomes
        // "user=[redacted]&pass=[redacted]".
        text = text.replaceAll("(?i)(username|user|password|pass|token|api_key)=([^&\\s]+)", "$1=[redacted]");
        // The cap applies after masking, so the mask text counts toward the 1600 characters.
        return text.length() > 1600 ? text.substring(0, 1600) : text;
    }

    private static String cleanTitle(String value) {
        String text = clean(value);
        return text.length() > 100 ? text.substring(0, 100) : text;
    }

    /**
     * Maps null to empty so callers can append and call string methods without checks.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
