/*
 * Sends this device's identity keys to the licence service, either to register the device or to
 * read its status, and turns each JSON reply into a LicenseState. Every reply passes through
 * parseCallback, which adopts any device id the server returns before handing the state on.
 * Transport errors reach the caller unchanged.
 */
package site.priridor.pipocaplay;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

/** Cliente dos endpoints de licença. */
public final class PipocaPlayLicenseApi {
    private static final String BASE = "https://license-api.example";

    private PipocaPlayLicenseApi() {}

    /**
     * The body also names the platform and model. A failure while building it, or a synchronous
     * throw from postJson, becomes a fixed error message.
     */
    public static void register(final Context context, final Callback<LicenseState> callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", DeviceIdentity.deviceId(context));
            body.put("installKey", DeviceIdentity.installKey(context));
            body.put("hardwareKey", DeviceIdentity.hardwareKey(context));
            body.put("plataforma", "Android Celular / Tablet");
            body.put("modelo", (Build.MANUFACTURER + " " + Build.MODEL).trim());
            Http.postJson(BASE + "/api/pipocaplay/licenca/registrar", body.toString(), parseCallback(context, callback));
        } catch (Exception e) {
            callback.error("Não foi possível registrar este aparelho.");
        }
    }

    public static void status(final Context context, final Callback<LicenseState> callback) {
        status(context, true, callback);
    }

    public static void statusFresh(final Context context, final Callback<LicenseState> callback) {
        status(context, true, callback);
    }

    /**
     * With freshRead, the current time is appended as _refresh so each request URL differs, and
     * getFresh is used; both public entry points pass true.
     */
    private static void status(final Context context, boolean freshRead, final Callback<LicenseState> callback) {
        String url = BASE + "/api/pipocaplay/licenca/status?deviceId=" + Uri.encode(DeviceIdentity.deviceId(context))
            + "&installKey=" + Uri.encode(DeviceIdentity.installKey(context))
            + "&hardwareKey=" + Uri.encode(DeviceIdentity.hardwareKey(context));
        if (freshRead) Http.getFresh(url + "&_refresh=" + System.currentTimeMillis(), parseCallback(context, callback));
        else Http.get(url, parseCallback(context, callback));
    }

    /**
     * A reply that LicenseState.fromJson cannot parse becomes a fixed error message; an empty or
     * absent deviceId is not adopted.
     */
    private static Callback<String> parseCallback(final Context context, final Callback<LicenseState> callback) {
        return new Callback<String>() {
            @Override public void ok(String body) {
                try {
                    LicenseState state = LicenseState.fromJson(body);
                    if (state.deviceId != null && !state.deviceId.isEmpty())
                        DeviceIdentity.adoptServerId(context, state.deviceId);
                    callback.ok(state);
                } catch (Exception e) {
                    callback.error("O servidor respondeu, mas o status da licença veio inválido.");
                }
            }
            @Override public void error(String message) { callback.error(message); }
        };
    }
}
