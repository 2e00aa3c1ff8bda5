/*
 * Holds a license status parsed from a JSON object with Portuguese keys. fromJson fills the public
 * fields once, and the other methods derive entitlement checks and a short status label from them.
 * The plan string selects behavior for the trial, app-only and app-plus-list plans. When
 * separateValidity is set, entitlement instead follows separately tracked app and list periods.
 * shortLabel comes in two forms: without a Context it builds fixed Portuguese text, and with one
 * it uses string resources. Both forms first defer to separateLabel. Second counts are split into
 * days, hours and minutes by integer division.
 */
package site.priridor.pipocaplay;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseState {
    public boolean registered;
    public boolean allowed;
    public String status = "";
    public String deviceId = "";
    public String platform = "";
    public String model = "";
    /**
     * Defaults to the trial plan, so trial() is true for a new instance until fromJson sets the
     * plan.
     */
    public String plan = "teste";
    public String planName = "Teste grátis";
    public String expiry = "";
    public long remainingSeconds = 0L;
    public boolean separateValidity = false;
    public boolean hasAnnualApp = false;
    public boolean listLinked = false;
    public boolean listAllowed = false;
    public long appRemainingSeconds = 0L;
    /**
     * -1 means the payload had no trial field, which is different from 0, meaning the trial ran
     * out. separateLabel uses this difference to choose between "sync pending" and "expired".
     */
    public long trialRemainingSeconds = -1L;
    public long listRemainingSeconds = 0L;
    public String appExpiry = "";
    public String listExpiry = "";
    public String activationVersion = "";
    public String clientId = "";
    public String clientName = "";
    public String managedDns = "";
    public String managedUser = "";
    public String managedPass = "";
    /**
     * Set whenever a reserve array was present, even if it contained no usable slot.
     */
    public boolean hasReservePayload = false;
    public String reserve1Name = "";
    public String reserve1Dns = "";
    public String reserve1User = "";
    public String reserve1Pass = "";
    public String reserve2Name = "";
    public String reserve2Dns = "";
    public String reserve2User = "";
    public String reserve2Pass = "";
    public String message = "";

    public boolean hasManagedList() {
        // A managed list counts only when DNS, user and password are all non-empty.
        return !managedDns.isEmpty() && !managedUser.isEmpty() && !managedPass.isEmpty();
    }

    public boolean appPlusList() {
        return "app_lista_mensal".equals(plan);
    }

    public boolean canUseManagedList() {
        // With separate validity, list access depends on listAllowed. Otherwise only the
        // app-plus-list plan grants it. Both paths also require allowed.
        return separateValidity ? allowed && listAllowed : allowed && appPlusList();
    }

    public boolean canUseReserves() {
        // Reserves need allowed, plus either separate validity or the app-plus-list or app-only
        // plan. A trial or unknown plan with combined validity gets none.
        return allowed && (separateValidity || appPlusList() || appOnly());
    }

    public boolean appOnly() {
        return "app_anual".equals(plan);
    }

    public boolean trial() {
        return "teste".equals(plan);
    }


    public static LicenseState fromJson(String body) throws Exception {
        JSONObject o = new JSONObject(body);
        LicenseState s = new LicenseState();
        s.registered = o.optBoolean("registrado", false);
        s.allowed = o.optBoolean("liberado", false);
        s.status = o.optString("statusLicenca", "");
        s.deviceId = o.optString("deviceId", "");
        s.platform = o.optString("plataforma", "");
        s.model = o.optString("modelo", "");
        s.plan = o.optString("plano", "teste");
        // Must come after plan is set, because the default label is chosen by trial(), which reads
        // plan.
        s.planName = brandText(o.optString("planoNome", s.trial() ? "Teste grátis" : ""));
        s.expiry = o.optString("vencimento", "");
        s.remainingSeconds = o.optLong("restanteSegundos", 0L);
        s.separateValidity = o.optBoolean("validadesSeparadas", false);
        s.hasAnnualApp = o.optBoolean("temAppAnual", false);
        s.listLinked = o.optBoolean("listaVinculada", false);
        s.listAllowed = o.optBoolean("listaLiberada", false);
        s.appRemainingSeconds = o.optLong("appRestanteSegundos", 0L);
        s.trialRemainingSeconds = o.has("testeRestanteSegundos")
                ? Math.max(0L, o.optLong("testeRestanteSegundos", 0L)) : -1L;
        s.listRemainingSeconds = o.optLong("listaRestanteSegundos", 0L);
        // isNull is true for a missing key and for JSON null, so both give "".
        s.appExpiry = o.isNull("appPagoAte") ? "" : o.optString("appPagoAte", "");
        s.listExpiry = o.isNull("listaVencimento") ? "" : o.optString("listaVencimento", "");
        s.activationVersion = o.optString("licencaAtualizadaEm", "");
        s.clientId = o.optString("clienteId", "");
        s.clientName = o.optString("clienteNome", "");
        s.message = brandText(o.optString("mensagem", ""));
        JSONObject list = o.optJSONObject("lista");
        if (list != null) {
            s.managedDns = list.optString("dns", "");
            s.managedUser = list.optString("usuario", "");
            s.managedPass = list.optString("senha", "");
        }
        JSONArray reserves = o.optJSONArray("listasReserva");
        if (reserves != null) {
            s.hasReservePayload = true;
            for (int i = 0; i < reserves.length(); i++) {
                JSONObject item = reserves.optJSONObject(i);
                if (item == null) continue;
                // Only slots 1 and 2 are used, and other slots are ignored. A later item with the
                // same slot overwrites the earlier one.
                int slot = item.optInt("slot", 0);
                if (slot == 1) {
                    s.reserve1Name = item.optString("nome", "Reserva 1");
                    s.reserve1Dns = item.optString("dns", "");
                    s.reserve1User = item.optString("usuario", "");
                    s.reserve1Pass = item.optString("senha", "");
                } else if (slot == 2) {
                    s.reserve2Name = item.optString("nome", "Reserva 2");
                    s.reserve2Dns = item.optString("dns", "");
                    s.reserve2User = item.optString("usuario", "");
                    s.reserve2Pass = item.optString("senha", "");
                }
            }
        }
        return s;
    }

    private String separateLabel(Context context) {
        if (!separateValidity) return "";
        if (hasAnnualApp) {
            // For example, 200000 seconds gives d = 2 and h = 7, since 27200 seconds are left
            // after two days.
            long seconds = Math.max(0L, appRemainingSeconds);
            long d = seconds / 86400;
            long h = (seconds % 86400) / 3600;
            return seconds > 0
                    ? (context != null ? context.getString(R.string.app_paid_period, d, h) : "App pago - " + d + "d " + h + "h")
                    : (context != null ? context.getString(R.string.app_paid_expired) : "App anual vencido");
        }
        long trialSeconds = trialRemainingSeconds;
        // With no trial field, a trial plan falls back to remainingSeconds. Any other plan keeps
        // -1 and shows the "sync pending" label.
        if (trialSeconds < 0L && trial()) trialSeconds = Math.max(0L, remainingSeconds);
        if (trialSeconds < 0L) {
            return context != null ? context.getString(R.string.app_trial_sync_pending) : "Teste do app - sincronizando";
        }
        // Negative values were handled above, so only exactly 0 reaches this branch.
        if (trialSeconds <= 0L) {
            return context != null ? context.getString(R.string.app_trial_expired) : "Teste do app encerrado";
        }
        // For example, 5400 seconds gives d = 0, h = 1, m = 30, so the hours-and-minutes form is
        // used.
        long d = trialSeconds / 86400;
        long h = (trialSeconds % 86400) / 3600;
        long m = (trialSeconds % 3600) / 60;
        if (d > 0) return context != null
                ? context.getString(R.string.trial_days_hours, d, h)
                : "Teste gratis - " + d + "d " + h + "h";
        return context != null
                ? context.getString(R.string.trial_hours_minutes, h, m)
                : "Teste gratis - " + h + "h " + m + "min";
    }

    public String shortLabel() {
        // With separate validity set, the label always comes from separateLabel, because with a
        // null context every branch there returns non-empty text.
        String separate = separateLabel(null);
        if (!separate.isEmpty()) return separate;
        if (!allowed) {
            // The statuses "bloqueado" and "seguranca" both show as blocked. Any other status that
            // is not allowed shows as expired.
            return "bloqueado".equals(status) || "seguranca".equals(status) ? "Acesso bloqueado" : "Acesso vencido";
        }
        if (trial()) {
            // For example, 93784 seconds gives 1 day and 2 hours, so the days form is used.
            long s = remainingSeconds;
            long d = s / 86400;
            long h = (s % 86400) / 3600;
            long m = (s % 3600) / 60;
            if (d > 0) return "Teste grátis • " + d + "d " + h + "h";
            // %02d pads the minutes, so 3700 seconds shows as "1h 01min".
            return "Teste grátis • " + h + "h " + String.format("%02d", m) + "min";
        }
        long s = Math.max(0L, remainingSeconds);
        long d = s / 86400;
        long h = (s % 86400) / 3600;
        long m = (s % 3600) / 60;
        // Any plan that is not a trial and not app-plus-list is labeled app-only.
        String prefix = appPlusList() ? "App + Lista • " : "Somente App • ";
        if (d > 0) return prefix + d + "d " + h + "h restantes";
        return prefix + h + "h " + String.format("%02d", m) + "min restantes";
    }

    public String shortLabel(Context context) {
        // A null context falls back to the fixed-text form.
        if (context == null) return shortLabel();
        String separate = separateLabel(context);
        if (!separate.isEmpty()) return separate;
        if (!allowed) {
            return "bloqueado".equals(status) || "seguranca".equals(status)
                    ? context.getString(R.string.status_blocked)
                    : context.getString(R.string.status_expired);
        }
        if (trial()) {
            long s = remainingSeconds;
            long d = s / 86400;
            long h = (s % 86400) / 3600;
            long m = (s % 3600) / 60;
            if (d > 0) return context.getString(R.string.trial_days_hours, d, h);
            return context.getString(R.string.trial_hours_minutes, h, m);
        }
        long s = Math.max(0L, remainingSeconds);
        long d = s / 86400;
        long h = (s % 86400) / 3600;
        long m = (s % 3600) / 60;
        // Picks the days-and-hours resource for the plan when at least one full day remains, and
        // otherwise the hours-and-minutes resource.
        if (d > 0) return appPlusList()
                ? context.getString(R.string.app_plus_days_hours, d, h)
                : context.getString(R.string.app_only_days_hours, d, h);
        return appPlusList()
                ? context.getString(R.string.app_plus_hours_minutes, h, m)
                : context.getString(R.string.app_only_hours_minutes, h, m);
    }

    private static String brandText(String value) {
        if (value == null) return "";
        // Swaps one brand name for another in mixed and upper case. Other casings are left as they
        // are.
        return value.replace("Pipoca Play", "PririDor").replace("PIPOCA PLAY", "PRIRIDOR");
    }

}
