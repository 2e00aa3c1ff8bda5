/*
 * Parses an update manifest JSON into a plain holder, rejecting an incomplete one, and compares
 * its versionCode with the installed build.
 */
package site.priridor.pipocaplay;

import org.json.JSONObject;

public class UpdateInfo {
    public long versionCode;
    public String versionName = "";
    public String apkUrl = "";
    public boolean mandatory;
    public String message = "";
    public String sha256 = "";

    public static UpdateInfo fromJson(String json) throws Exception {
        JSONObject obj = new JSONObject(json);
        UpdateInfo info = new UpdateInfo();
        info.versionCode = obj.optLong("versionCode", 0);
        info.versionName = obj.optString("versionName", "").trim();
        // Several fields fall back to an alternate key, so a manifest that has only "url" still
        // fills apkUrl.
        info.apkUrl = obj.optString("apkUrl", obj.optString("url", "")).trim();
        info.mandatory = obj.optBoolean("mandatory", obj.optBoolean("obrigatoria", false));
        info.message = obj.optString("message", obj.optString("mensagem", "")).trim();
        // Spaces are removed from the checksum before it is stored.
        info.sha256 = obj.optString("sha256", "").replace(" ", "").trim();
        // A manifest without a positive versionCode or without an apk URL throws instead of
        // returning.
        if (info.versionCode <= 0 || info.apkUrl.isEmpty()) throw new IllegalArgumentException("Manifesto de atualização incompleto.");
        return info;
    }

    public boolean newerThanCurrent() {
        // Only the code is compared with the installed build's. versionName plays no part.
        return versionCode > BuildConfig.VERSION_CODE;
    }
}
