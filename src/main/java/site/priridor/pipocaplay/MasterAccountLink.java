package site.priridor.pipocaplay;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

import org.json.JSONObject;

/** Vincula a conta informada (login e senha) a este aparelho pelo Master. */
public final class MasterAccountLink {
    private MasterAccountLink() {}

    public static boolean isOfficialMasterDns(String dns) {
        if (dns == null || dns.trim().isEmpty()) return false;
        try {
            String value = dns.trim();
            if (!value.contains("://")) value = "https://" + value;
            String host = Uri.parse(value).getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            return "streamhub.example".equals(host) || "www.streamhub.example".equals(host);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void link(Context context, String username, String password, Callback<Boolean> cb) {
        // A blank username or empty password reports an error with no network call; the username
        // is trimmed before sending, the password is sent as typed.
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            cb.error("Informe login e senha.");
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", DeviceIdentity.deviceId(context));
            body.put("installKey", DeviceIdentity.installKey(context));
            body.put("usuario", username.trim());
            body.put("senha", password);
            String url = "https://streamhub.example/api/app/licenca/vincular-conta";
            Http.postJson(url, body.toString(), new Callback<String>() {
                @Override public void ok(String raw) {
                    try {
                        JSONObject root = new JSONObject(raw);
                        // A missing or false "sucesso" counts as failure, using the server's
                        // "mensagem" or a default text.
                        if (root.optBoolean("sucesso", false)) cb.ok(true);
                        else cb.error(root.optString("mensagem", "Conta não vinculada."));
                    } catch (Exception ignored) {
                        cb.error("Resposta inválida do Master.");
                    }
                }
                @Override public void error(String message) { cb.error(message); }
            });
        } catch (Exception ignored) {
            cb.error("Não foi possível confirmar a conta no Master.");
        }
    }
}
