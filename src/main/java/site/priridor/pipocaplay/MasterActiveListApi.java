/*
 * Asks the Master whether the open playlist is recognized, whether it is active, and how many
 * seconds remain. check rejects a missing or invalid playlist, answers sources other than "own"
 * and "managed" locally with an all-negative Result, and otherwise posts the device identity plus
 * the playlist DNS and credentials. The JSON reply becomes a Result on the callback, and parse or
 * build failures become error messages.
 */
package site.priridor.pipocaplay;

import android.content.Context;

import org.json.JSONObject;

/**
 * Consulta o Master para saber se a lista aberta está reconhecida, ativa e quanto tempo resta.
 */
public final class MasterActiveListApi {
    /**
     * Immutable reply; remainingSeconds is clamped so a negative value is stored as 0.
     */
    public static final class Result {
        public final boolean recognized;
        public final boolean active;
        public final long remainingSeconds;

        Result(boolean recognized, boolean active, long remainingSeconds) {
            this.recognized = recognized;
            this.active = active;
            this.remainingSeconds = Math.max(0L, remainingSeconds);
        }
    }

    private MasterActiveListApi() {}

    public static void check(final Context context, final ActivePlaylist playlist,
                      final Callback<Result> cb) {
        // A null context or playlist, or one failing valid(), reports an error without any
        // request.
        if (context == null || playlist == null || !playlist.valid()) {
            cb.error("Nenhuma lista selecionada.");
            return;
        }
        if (!"own".equals(playlist.source) && !"managed".equals(playlist.source)) {
            // Só listas próprias ou gerenciadas são consultadas.
            cb.ok(new Result(false, false, 0L));
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", DeviceIdentity.deviceId(context));
            body.put("installKey", DeviceIdentity.installKey(context));
            body.put("dns", playlist.dns);
            body.put("usuario", playlist.user);
            body.put("senha", playlist.pass);
            String url = "https://streamhub.example/api/app/licenca/identificar-lista-tvbox";
            Http.postJson(url, body.toString(), new Callback<String>() {
                @Override public void ok(String raw) {
                    try {
                        JSONObject root = new JSONObject(raw);
                        boolean recognized = root.optBoolean("reconhecida", false);
                        // "ativa" and "restanteSegundos" only count when the list is recognized;
                        // for example {"reconhecida":true,"ativa":true,"restanteSegundos":-5}
                        // yields active true with 0 seconds, while "reconhecida" false yields
                        // false, false, 0 whatever else is sent.
                        boolean active = recognized && root.optBoolean("ativa", false);
                        long remaining = recognized ? root.optLong("restanteSegundos", 0L) : 0L;
                        cb.ok(new Result(recognized, active, remaining));
                    } catch (Exception ignored) {
                        cb.error("Master respondeu sem dados de vencimento.");
                    }
                }
                @Override public void error(String message) { cb.error(message); }
            });
        } catch (Exception ignored) {
            cb.error("Falha na consulta do vencimento da lista.");
        }
    }
}
