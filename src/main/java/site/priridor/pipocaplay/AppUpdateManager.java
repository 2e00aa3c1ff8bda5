/*
 * Checks a remote update manifest, shows an update dialog, downloads the package into the cache
 * behind a progress dialog, checks its SHA-256 when one is supplied, and starts the system
 * installer through a FileProvider URI. Mandatory releases are copied into preferences, so
 * autoCheck can show their prompt again offline. A finished download is saved as pending, so
 * continuePendingInstall can retry the install, for example after the install permission is
 * granted. Three static volatile flags stop overlapping checks, downloads and mandatory dialogs.
 * Stored records are dropped once their version code is no longer above BuildConfig.VERSION_CODE.
 */
package site.priridor.pipocaplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import okhttp3.CacheControl;
import okhttp3.Request;

/**
 * Static-only; the Activity passed to each method serves as the preferences context and as the
 * host for dialogs, toasts and UI-thread posts.
 */
public final class AppUpdateManager {
    /**
     * Keys for a downloaded but not yet installed package: its file path, its version code and
     * whether it was mandatory.
     */
    private static final String PENDING_APK = "pending_update_apk";
    private static final String PENDING_VERSION = "pending_update_version";
    private static final String PENDING_MANDATORY = "pending_update_mandatory";
    /**
     * Keys mirroring the fields of a mandatory UpdateInfo, so resumeKnownMandatory can rebuild it
     * without the network.
     */
    private static final String MANDATORY_CODE = "mandatory_update_code";
    private static final String MANDATORY_NAME = "mandatory_update_name";
    private static final String MANDATORY_URL = "mandatory_update_url";
    private static final String MANDATORY_MESSAGE = "mandatory_update_message";
    private static final String MANDATORY_SHA = "mandatory_update_sha";
    /**
     * 3,600,000 ms; autoCheck makes no request while the last recorded check is more recent than
     * this.
     */
    private static final long AUTO_CHECK_INTERVAL_MS = 60L * 60L * 1000L; // 1 hora
    /**
     * Refuses a second concurrent download; every exit path of downloadAndInstall and fail resets
     * it.
     */
    private static volatile boolean downloading = false;
    /**
     * Set before the request and reset in both callbacks, so a parallel call gets an error instead
     * of a second request.
     */
    private static volatile boolean checking = false;
    /**
     * Keeps a second non-cancelable mandatory dialog from stacking on the first; it is cleared on
     * dismiss and when the update button is tapped.
     */
    private static volatile boolean mandatoryPromptShowing = false;

    private AppUpdateManager() {}

    /**
     * Fetches the manifest and parses it on the HTTP callback thread, then reports the parsed info
     * or an error message; a parse failure is reported as an invalid manifest.
     */
    public static void check(Callback<UpdateInfo> cb) {
        if (checking) {
            cb.error("Verificação já está em andamento.");
            return;
        }
        checking = true;
        // The timestamp query parameter makes each URL distinct, so no cache in between can return
        // an older manifest.
        Http.getFresh(AppConfig.UPDATE_JSON_URL + "?_check=" + System.currentTimeMillis(), new Callback<String>() {
            @Override public void ok(String body) {
                checking = false;
                try {
                    UpdateInfo info = UpdateInfo.fromJson(body);
                    if (info.mandatory && info.newerThanCurrent()) {
                        rememberMandatory(null, info);
                    } else if (info.versionCode <= BuildConfig.VERSION_CODE) {
                        clearMandatory(null);
                    }
                    cb.ok(info);
                } catch (Exception e) {
                    cb.error("O arquivo update.json está inválido.");
                }
            }
            @Override public void error(String message) {
                checking = false;
                cb.error(message);
            }
        });
    }

    /**
     * Shows a stored mandatory update first; otherwise checks at most once per hour. Mandatory
     * releases always get a prompt, optional ones only when the auto_update_check preference
     * (default true) is on, and errors are ignored.
     */
    public static void autoCheck(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        // A stored mandatory release takes over: the pending install resumes or the saved prompt
        // reappears, and no network check is made.
        if (resumeKnownMandatory(activity)) return;
        final boolean notifyOptional = Prefs.b(activity, "auto_update_check", true);
        long now = System.currentTimeMillis();
        long last = Prefs.l(activity, "last_update_check");
        // Example: last = 1,000,000 and now = 3,400,000 give 2,400,000 < 3,600,000, so the method
        // returns.
        if (last > 0L && now - last < AUTO_CHECK_INTERVAL_MS) return;
        // The time is saved before the request, so a failed check still waits the full interval
        // before the next try.
        Prefs.putLong(activity, "last_update_check", now);
        check(new Callback<UpdateInfo>() {
            @Override public void ok(UpdateInfo info) {
                // check calls back on the HTTP thread, so preference edits and dialogs are moved
                // to the UI thread and skipped if the activity is closing.
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing()) return;
                    if (info.mandatory && info.newerThanCurrent()) {
                        rememberMandatory(activity, info);
                    }
                    // When the server version is not newer, a stored mandatory record that this
                    // build already meets is removed.
                    if (!info.newerThanCurrent()) {
                        clearMandatoryIfSatisfied(activity);
                        return;
                    }
                    if (info.mandatory || notifyOptional) showUpdatePrompt(activity, info);
                });
            }
            @Override public void error(String message) { /* verificação automática é silenciosa */ }
        });
    }

    /**
     * Uses the server message if present, otherwise a default text with the version name, or the
     * code when the name is empty. Mandatory dialogs are saved to preferences first, have no Later
     * button and cannot be cancelled with back.
     */
    public static void showUpdatePrompt(Activity activity, UpdateInfo info) {
        if (activity == null || activity.isFinishing() || info == null || !info.newerThanCurrent()) return;
        if (info.mandatory && mandatoryPromptShowing) return;
        if (info.mandatory) {
            rememberMandatory(activity, info);
            mandatoryPromptShowing = true;
        }
        String version = info.versionName.isEmpty() ? String.valueOf(info.versionCode) : info.versionName;
        String message = info.message.isEmpty() ? activity.getString(R.string.update_available_message, version) : info.message;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(info.mandatory ? activity.getString(R.string.update_required_title) : activity.getString(R.string.update_available_title))
                .setMessage(message)
                .setPositiveButton(R.string.update_now,
                        (d, w) -> {
                            // Reset before the download starts, so a retry prompt opened after a
                            // failed download is not held back by this flag.
                            mandatoryPromptShowing = false;
                            downloadAndInstall(activity, info);
                        });
        if (!info.mandatory) builder.setNegativeButton(R.string.update_later, null);
        AlertDialog dialog = builder.create();
        // Only back-button cancelling depends on mandatory; touches outside never dismiss either
        // kind.
        dialog.setCancelable(!info.mandatory);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(d -> mandatoryPromptShowing = false);
        dialog.show();
    }

    /**
     * Downloads the package under a non-cancelable progress dialog and passes it to the installer.
     * It returns silently for a closing activity or null info, and only shows a toast if a
     * download is already running.
     */
    public static void downloadAndInstall(Activity activity, UpdateInfo info) {
        if (activity == null || activity.isFinishing() || info == null) return;
        if (downloading) {
            Toast.makeText(activity, R.string.update_already_downloading, Toast.LENGTH_SHORT).show();
            return;
        }
        // An equal or older version is never downloaded; the stored mandatory record is tidied up
        // instead.
        if (!info.newerThanCurrent()) {
            clearMandatoryIfSatisfied(activity);
            return;
        }
        if (info.mandatory) rememberMandatory(activity, info);
        // From here every exit must reset this flag, or further downloads are refused until the
        // process restarts.
        downloading = true;

        Dialog progress = new Dialog(activity);
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress.setContentView(R.layout.dialog_update);
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        if (progress.getWindow() != null) {
            progress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(progress.getWindow().getAttributes());
            // 650 dp in pixels, e.g. 1300 px at density 2.0; the height wraps the layout.
            lp.width = dp(activity, 650);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            progress.getWindow().setAttributes(lp);
        }

        TextView title = progress.findViewById(R.id.updateDialogTitle);
        TextView status = progress.findViewById(R.id.updateDialogStatus);
        TextView percent = progress.findViewById(R.id.updateDialogPercent);
        ProgressBar bar = progress.findViewById(R.id.updateDialogProgress);
        title.setText(R.string.updating_app_title);
        status.setText(R.string.update_starting);
        percent.setText("0%");
        bar.setMax(100);
        bar.setProgress(0);
        progress.show();

        // The file goes in the app cache directory, which the FileProvider must cover for
        // getUriForFile to build a URI.
        File folder = new File(activity.getCacheDir(), "updates");
        if (!folder.exists() && !folder.mkdirs()) {
            downloading = false;
            progress.dismiss();
            Toast.makeText(activity, R.string.update_storage_error, Toast.LENGTH_LONG).show();
            return;
        }
        // The name carries the version code, and a leftover file with the same name is deleted
        // before writing.
        File apk = new File(folder, "PririDor-Mobile-update-" + info.versionCode + ".apk");
        if (apk.exists()) apk.delete();

        Request request;
        try {
            // The version query parameter and the no-cache/no-store directives keep caches from
            // serving an older package; a malformed URL throws here and takes the error path
            // below.
            request = Http.common(Uri.parse(info.apkUrl).buildUpon()
                    .appendQueryParameter("_pipoca_version", String.valueOf(info.versionCode))
                    .build().toString()).get()
                    .cacheControl(new CacheControl.Builder().noCache().noStore().build())
                    .build();
        } catch (Exception e) {
            downloading = false;
            progress.dismiss();
            Toast.makeText(activity, R.string.update_download_error, Toast.LENGTH_LONG).show();
            return;
        }

        // enqueue runs these callbacks on OkHttp background threads, so every UI change goes
        // through runOnUiThread.
        Http.CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(okhttp3.Call call, IOException e) {
                downloading = false;
                activity.runOnUiThread(() -> {
                    if (progress.isShowing()) progress.dismiss();
                    Toast.makeText(activity, activity.getString(R.string.update_download_error) + " " + safe(e.getMessage()), Toast.LENGTH_LONG).show();
                    // For a mandatory update, the blocking prompt comes back right away after a
                    // network failure.
                    if (info.mandatory) showUpdatePrompt(activity, info);
                });
            }

            @Override public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                try {
                    if (!response.isSuccessful() || response.body() == null) {
                        fail(activity, progress, activity.getString(R.string.update_download_http, response.code()), info);
                        return;
                    }
                    okhttp3.ResponseBody body = response.body();
                    // contentLength is -1 when the server sends no length; the percentage then
                    // stays at 0 until the completion step sets 100.
                    long total = body.contentLength();
                    try (InputStream in = body.byteStream();
                         FileOutputStream out = new FileOutputStream(apk)) {
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        long loaded = 0L;
                        int lastPercent = -1;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            loaded += read;
                            // Example: 16,384 of 65,536 bytes gives 1,638,400 / 65,536 = 25;
                            // Math.min caps the value at 100 if more bytes arrive than announced.
                            int p = total > 0 ? (int) Math.min(100L, (loaded * 100L) / total) : 0;
                            // Posting only on change limits UI updates to at most 101 per download
                            // instead of one per 32 KB chunk.
                            if (p != lastPercent) {
                                lastPercent = p;
                                final int shown = p;
                                activity.runOnUiThread(() -> {
                                    bar.setProgress(shown);
                                    percent.setText(shown + "%");
                                    status.setText(R.string.update_downloading);
                                });
                            }
                        }
                        out.flush();
                    } catch (Exception e) {
                        // The partial file is deleted before the failure is reported.
                        apk.delete();
                        fail(activity, progress, activity.getString(R.string.update_download_error) + " " + safe(e.getMessage()), info);
                        return;
                    }

                    // Verification runs only when the manifest gives a hash; case is ignored
                    // because sha256 returns lowercase hex.
                    if (!info.sha256.isEmpty()) {
                        String real = sha256(apk);
                        // An unreadable file yields an empty hash, which is treated as a mismatch.
                        if (real.isEmpty() || !info.sha256.equalsIgnoreCase(real)) {
                            apk.delete();
                            fail(activity, progress, activity.getString(R.string.update_hash_error), info);
                            return;
                        }
                    }
                    downloading = false;
                    // The pending record is written before the installer opens, so
                    // continuePendingInstall can retry later, e.g. once the install-source
                    // permission is granted.
                    Prefs.put(activity, PENDING_APK, apk.getAbsolutePath());
                    Prefs.putLong(activity, PENDING_VERSION, info.versionCode);
                    Prefs.putBool(activity, PENDING_MANDATORY, info.mandatory);
                    activity.runOnUiThread(() -> {
                        bar.setProgress(100);
                        percent.setText("100%");
                        status.setText(R.string.update_download_complete);
                        // A 450 ms pause keeps the 100% state visible before the dialog closes and
                        // the installer opens.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (progress.isShowing()) progress.dismiss();
                            installApk(activity, apk, info.mandatory);
                        }, 450L);
                    });
                } finally {
                    // The response is closed on every path, including the early returns and
                    // failures above.
                    response.close();
                }
            }
        });
    }

    /**
     * Failure path for the response callback: resets the download flag, then dismisses the
     * progress dialog and shows a toast on the UI thread. For mandatory updates it reopens the
     * prompt after 900 ms.
     */
    private static void fail(Activity activity, Dialog progress, String message, UpdateInfo info) {
        downloading = false;
        activity.runOnUiThread(() -> {
            if (progress.isShowing()) progress.dismiss();
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            if (info != null && info.mandatory && !activity.isFinishing()) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> showUpdatePrompt(activity, info), 900L);
            }
        });
    }

    /**
     * Resumes an install saved by a finished download. The record is dropped when this build
     * already has that version, or when the file is missing or under 1024 bytes.
     */
    public static void continuePendingInstall(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        clearMandatoryIfSatisfied(activity);
        long pendingVersion = Prefs.l(activity, PENDING_VERSION);
        // Example: pending version 4 with VERSION_CODE 4 means the install already happened, so
        // the record is cleared.
        if (pendingVersion > 0 && pendingVersion <= BuildConfig.VERSION_CODE) {
            clearPending(activity);
            return;
        }
        String path = Prefs.s(activity, PENDING_APK);
        if (path.isEmpty()) return;
        File apk = new File(path);
        if (!apk.exists() || apk.length() < 1024L) { clearPending(activity); return; }
        boolean mandatory = Prefs.b(activity, PENDING_MANDATORY, false);
        // Without the install-source permission, only a mandatory update sends the user to
        // settings again; an optional pending install is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            if (mandatory) installApk(activity, apk, true); else clearPending(activity);
            return;
        }
        installApk(activity, apk, mandatory);
    }

    /**
     * On Android 8.0 and later without permission to install packages, opens this app's
     * unknown-sources settings, or the security settings as a fallback, and returns without
     * installing. Otherwise it starts the package installer on a content URI with read access
     * granted.
     */
    private static void installApk(Activity activity, File apk, boolean mandatory) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
                Toast.makeText(activity, R.string.update_allow_install, Toast.LENGTH_LONG).show();
            } catch (ActivityNotFoundException e) {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                } catch (Exception e2) {
                    Toast.makeText(activity, R.string.update_install_permission_error, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        try {
            // The authority must match a provider registered as package name plus .fileprovider,
            // or getUriForFile throws and the error toast is shown.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(install);
            // Mandatory records are kept, so continuePendingInstall can offer the install again if
            // the user leaves the installer.
            if (!mandatory) clearPending(activity);
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.update_install_error) + " " + safe(e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when a stored mandatory version above this build was handled, either by
     * resuming a downloaded package over 1024 bytes or by showing the prompt rebuilt from
     * preferences. Returns false when no such version is stored or no URL was saved.
     */
    private static boolean resumeKnownMandatory(Activity activity) {
        clearMandatoryIfSatisfied(activity);
        long currentSaved = Prefs.l(activity, MANDATORY_CODE);
        // Example: a stored 5 with VERSION_CODE 4 continues, while a stored 4 or lower returns
        // false.
        if (currentSaved <= BuildConfig.VERSION_CODE) return false;

        String path = Prefs.s(activity, PENDING_APK);
        if (!path.isEmpty()) {
            File apk = new File(path);
            if (apk.exists() && apk.length() > 1024L) {
                continuePendingInstall(activity);
                return true;
            }
        }

        UpdateInfo saved = new UpdateInfo();
        saved.versionCode = currentSaved;
        saved.versionName = Prefs.s(activity, MANDATORY_NAME);
        saved.apkUrl = Prefs.s(activity, MANDATORY_URL);
        saved.message = Prefs.s(activity, MANDATORY_MESSAGE);
        saved.sha256 = Prefs.s(activity, MANDATORY_SHA);
        saved.mandatory = true;
        if (saved.apkUrl.isEmpty()) return false;
        showUpdatePrompt(activity, saved);
        return true;
    }

    /**
     * Saves a mandatory release only when it is newer than this build and an Activity is there for
     * preferences; a later call overwrites the earlier record.
     */
    private static void rememberMandatory(Activity activity, UpdateInfo info) {
        if (info == null || !info.mandatory || info.versionCode <= BuildConfig.VERSION_CODE || activity == null) return;
        Prefs.putLong(activity, MANDATORY_CODE, info.versionCode);
        Prefs.put(activity, MANDATORY_NAME, info.versionName);
        Prefs.put(activity, MANDATORY_URL, info.apkUrl);
        Prefs.put(activity, MANDATORY_MESSAGE, info.message);
        Prefs.put(activity, MANDATORY_SHA, info.sha256);
    }

    /**
     * Removes both the mandatory and the pending records once the stored code is reached, e.g. a
     * stored 4 with VERSION_CODE 4.
     */
    private static void clearMandatoryIfSatisfied(Activity activity) {
        if (activity == null) return;
        long savedCode = Prefs.l(activity, MANDATORY_CODE);
        if (savedCode > 0 && savedCode <= BuildConfig.VERSION_CODE) {
            clearMandatory(activity);
            clearPending(activity);
        }
    }

    private static void clearMandatory(Activity activity) {
        if (activity == null) return;
        Prefs.remove(activity, MANDATORY_CODE);
        Prefs.remove(activity, MANDATORY_NAME);
        Prefs.remove(activity, MANDATORY_URL);
        Prefs.remove(activity, MANDATORY_MESSAGE);
        Prefs.remove(activity, MANDATORY_SHA);
    }

    private static void clearPending(Activity activity) {
        if (activity == null) return;
        Prefs.remove(activity, PENDING_APK);
        Prefs.remove(activity, PENDING_VERSION);
        Prefs.remove(activity, PENDING_MANDATORY);
    }

    /**
     * Hashes the file in 32 KB chunks and returns lowercase hex, or an empty string if reading or
     * hashing fails.
     */
    private static String sha256(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
            StringBuilder sb = new StringBuilder();
            // b & 0xff turns a signed byte into 0..255, so -1 prints as ff and not as a
            // sign-extended value.
            for (byte b : digest.digest()) sb.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Null becomes empty, so error text can be appended to toasts without printing null.
     */
    private static String safe(String value) { return value == null ? "" : value.trim(); }
    /**
     * Converts dp to pixels with rounding, e.g. 650 at density 1.5 gives 975.
     */
    private static int dp(Activity activity, int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    public static void openPlayStore(Activity activity) {}
}
