/*
 * Settings screen: bind() fills the view fields once, the render methods draw language, toggles,
 * network, license and diagnostics state from stored preferences and helper classes, and each
 * button either writes a preference and re-renders or starts a request. Results from update
 * checks, license registration, connection tests and DNS optimisation arrive through Callback
 * objects and are posted back with runOnUiThread; several of them stop early when the activity is
 * finishing. Every render method and setupActions() read fields that bind() assigns, so the call
 * order in onCreate matters. pendingUpdate carries the result of checkUpdate() to the install
 * button.
 */
package site.priridor.pipocaplay;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class SettingsActivity extends Activity {
    private TextView versionTop;
    private TextView languageCurrent;
    private TextView updateStatus;
    private TextView connectionStatus;
    private TextView deviceInfo;
    private TextView licenseInfo;
    private TextView supportText;
    private Button installUpdateButton;
    private Button autoUpdateButton;
    private Button autoNextButton;
    private Button ratioButton;
    private Button streamTsButton;
    private Button streamHlsButton;
    private TextView networkOptimizerStatus;
    private Button optimizeConnectionButton;
    private Button dnsModeButton;
    private Button applyManualDnsButton;
    private EditText manualDnsInput;
    private TextView playerDiagnosticsStatus;
    private Button exportPlayerLogButton;
    private Button clearPlayerLogButton;
    /**
     * Holds a result only when the latest update check found a newer build; checkUpdate() clears
     * it first, and the install button does nothing while it is null.
     */
    private UpdateInfo pendingUpdate;

    /**
     * The base context is wrapped through LocaleHelper before anything else, so resources resolve
     * in the stored language; changeLanguage() depends on recreate() running this again.
     */
    @Override protected void attachBaseContext(Context newBase) { super.attachBaseContext(LocaleHelper.wrap(newBase)); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // NetworkOptimizer is initialised before any view work, because bind() and the network
        // render methods read its stored DNS settings.
        NetworkOptimizer.init(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);
        ImpactusMobileUi.settings(this);
        // bind() has to come first: the render methods and setupActions() all use the view fields
        // it assigns, and those fields are null until it runs.
        bind();
        renderStaticInfo();
        renderLanguage();
        renderToggles();
        setupActions();
        refreshLicense();
        renderDiagnostics();
        // Initial focus goes to the Portuguese language button, so directional key navigation has
        // a starting point.
        findViewById(R.id.languagePtButton).requestFocus();
    }

    private void bind() {
        versionTop = findViewById(R.id.settingsVersionTop);
        languageCurrent = findViewById(R.id.languageCurrent);
        updateStatus = findViewById(R.id.updateStatusText);
        connectionStatus = findViewById(R.id.connectionStatusText);
        deviceInfo = findViewById(R.id.settingsDeviceInfo);
        licenseInfo = findViewById(R.id.settingsLicenseInfo);
        supportText = findViewById(R.id.settingsSupportText);
        installUpdateButton = findViewById(R.id.installUpdateButton);
        autoUpdateButton = findViewById(R.id.autoUpdateButton);
        autoNextButton = findViewById(R.id.autoNextButton);
        ratioButton = findViewById(R.id.playerRatioButton);
        streamTsButton = findViewById(R.id.streamTsButton);
        streamHlsButton = findViewById(R.id.streamHlsButton);
        networkOptimizerStatus = findViewById(R.id.networkOptimizerStatus);
        optimizeConnectionButton = findViewById(R.id.optimizeConnectionButton);
        dnsModeButton = findViewById(R.id.dnsModeButton);
        applyManualDnsButton = findViewById(R.id.applyManualDnsButton);
        playerDiagnosticsStatus = findViewById(R.id.playerDiagnosticsStatus);
        exportPlayerLogButton = findViewById(R.id.exportPlayerLogButton);
        clearPlayerLogButton = findViewById(R.id.clearPlayerLogButton);
        manualDnsInput = findViewById(R.id.manualDnsInput);
        // The field is pre-filled with the stored manual DNS, so pressing apply without editing
        // submits the same value again.
        manualDnsInput.setText(NetworkOptimizer.manualDns(this));
    }

    private void setupActions() {
        findViewById(R.id.settingsCloseButton).setOnClickListener(v -> finish());
        findViewById(R.id.languagePtButton).setOnClickListener(v -> changeLanguage("pt-BR"));
        findViewById(R.id.languageEsButton).setOnClickListener(v -> changeLanguage("es"));
        findViewById(R.id.languageEnButton).setOnClickListener(v -> changeLanguage("en"));
        findViewById(R.id.checkUpdateButton).setOnClickListener(v -> checkUpdate());
        // Because of the null guard, a press before a successful check, or after a check that
        // failed, is ignored.
        installUpdateButton.setOnClickListener(v -> { if (pendingUpdate != null) AppUpdateManager.downloadAndInstall(this, pendingUpdate); });
        // Flips the stored flag, reading a missing value as true, so the first press turns the
        // check off; renderToggles() then updates the label. The auto-next button below works the
        // same way.
        autoUpdateButton.setOnClickListener(v -> { Prefs.putBool(this, "auto_update_check", !Prefs.b(this, "auto_update_check", true)); renderToggles(); });
        findViewById(R.id.settingsCheckLicenseButton).setOnClickListener(v -> refreshLicense());
        autoNextButton.setOnClickListener(v -> { Prefs.putBool(this, "auto_next_episode", !Prefs.b(this, "auto_next_episode", true)); renderToggles(); });
        ratioButton.setOnClickListener(v -> cycleRatio());
        // The two format buttons act as a pair: each writes its value, and renderToggles() decides
        // which of the two shows the selected label.
        streamTsButton.setOnClickListener(v -> { Prefs.put(this, "stream_format", "ts"); renderToggles(); });
        streamHlsButton.setOnClickListener(v -> { Prefs.put(this, "stream_format", "hls"); renderToggles(); });
        findViewById(R.id.clearCacheButton).setOnClickListener(v -> clearCache());
        findViewById(R.id.testConnectionButton).setOnClickListener(v -> testConnection());
        optimizeConnectionButton.setOnClickListener(v -> optimizeConnection());
        dnsModeButton.setOnClickListener(v -> cycleDnsMode());
        applyManualDnsButton.setOnClickListener(v -> applyManualDns());
        exportPlayerLogButton.setOnClickListener(v -> {
            // A false result from share() shows a long toast; the summary is re-rendered either
            // way.
            if (!PlayerDiagnostics.share(this)) android.widget.Toast.makeText(this, R.string.player_diag_share_failed, android.widget.Toast.LENGTH_LONG).show();
            renderDiagnostics();
        });
        clearPlayerLogButton.setOnClickListener(v -> {
            PlayerDiagnostics.clear(this);
            renderDiagnostics();
            android.widget.Toast.makeText(this, R.string.player_diag_cleared, android.widget.Toast.LENGTH_SHORT).show();
        });
    }

    private void renderStaticInfo() {
        versionTop.setText("PririDor Mobile • " + BuildConfig.VERSION_NAME);
        // Null Build fields become empty strings; the trimmed join drops a lone space, so an empty
        // manufacturer and model "M1" give "M1", and when both are empty the generic label is
        // used.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String make = (manufacturer + " " + model).trim();
        if (make.isEmpty()) make = "Android Celular / Tablet";
        deviceInfo.setText(getString(R.string.device_info_format, DeviceIdentity.deviceId(this), make, Build.VERSION.RELEASE == null ? "-" : Build.VERSION.RELEASE, BuildConfig.VERSION_NAME));
        supportText.setText(getString(R.string.support_info_format, BuildConfig.VERSION_NAME));
    }


    private void renderDiagnostics() {
        // If the layout has no status view, findViewById returned null and rendering is skipped.
        if (playerDiagnosticsStatus != null) playerDiagnosticsStatus.setText(PlayerDiagnostics.summary(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On each resume the update manager can continue a pending install, and the diagnostics
        // summary is redrawn.
        AppUpdateManager.continuePendingInstall(this);
        renderDiagnostics();
    }

    private void renderLanguage() {
        String lang = LocaleHelper.language(this);
        String label;
        // Any language other than es or en, including an unset one, is shown as Portuguese.
        if ("es".equals(lang)) label = getString(R.string.language_es);
        else if ("en".equals(lang)) label = getString(R.string.language_en);
        else label = getString(R.string.language_pt);
        languageCurrent.setText(getString(R.string.language_current, label));
    }

    private void renderToggles() {
        // Any value other than "hls", including an unset one, counts as TS, and only one of the
        // two buttons gets its selected label.
        boolean hls = "hls".equals(Prefs.s(this, "stream_format"));
        streamTsButton.setText(hls ? R.string.stream_format_ts : R.string.stream_format_ts_selected);
        streamHlsButton.setText(hls ? R.string.stream_format_hls_selected : R.string.stream_format_hls);
        autoUpdateButton.setText(Prefs.b(this, "auto_update_check", true) ? R.string.auto_update_on : R.string.auto_update_off);
        autoNextButton.setText(Prefs.b(this, "auto_next_episode", true) ? R.string.auto_next_on : R.string.auto_next_off);
        String r = Prefs.s(this, "player_ratio");
        // An empty ratio reads as fit, as in cycleRatio(); any other unknown value also shows the
        // fit label.
        if (r.isEmpty()) r = "fit";
        if ("fill".equals(r)) ratioButton.setText(R.string.ratio_fill);
        else if ("zoom".equals(r)) ratioButton.setText(R.string.ratio_zoom);
        else ratioButton.setText(R.string.ratio_fit);
        // The network controls are redrawn on every toggle render, so the DNS button label stays
        // in step.
        renderNetworkControls();
    }

    private void renderNetworkControls() {
        // The DNS button shows the configured mode even when no playlist is active; the status
        // line needs the playlist's dns host to work out the effective mode.
        String mode = NetworkOptimizer.configuredMode(this);
        dnsModeButton.setText(getString(R.string.network_dns_mode_format, dnsModeLabel(mode)));
        ActivePlaylist active = PlaylistManager.current(this);
        if (!active.valid()) {
            networkOptimizerStatus.setText(R.string.network_optimizer_no_playlist);
            return;
        }
        String host = active.dns;
        String effective = NetworkOptimizer.effectiveModeForUrl(this, host);
        String saved = NetworkOptimizer.savedBestModeForUrl(this, host);
        // In auto mode with a best mode already saved for this host, the status reports that auto
        // has a result ready; in every other case it shows only the effective mode.
        if (NetworkOptimizer.MODE_AUTO.equals(mode) && !saved.isEmpty()) {
            networkOptimizerStatus.setText(getString(R.string.network_optimizer_auto_ready, dnsModeLabel(effective)));
        } else {
            networkOptimizerStatus.setText(getString(R.string.network_optimizer_current, dnsModeLabel(effective)));
        }
    }

    /**
     * Auto, and any value that is not recognised, fall through to the auto label.
     */
    private String dnsModeLabel(String mode) {
        if (NetworkOptimizer.MODE_CLOUDFLARE.equals(mode)) return getString(R.string.network_dns_cloudflare);
        if (NetworkOptimizer.MODE_GOOGLE.equals(mode)) return getString(R.string.network_dns_google);
        if (NetworkOptimizer.MODE_QUAD9.equals(mode)) return getString(R.string.network_dns_quad9);
        if (NetworkOptimizer.MODE_MANUAL.equals(mode)) return getString(R.string.network_dns_manual);
        if (NetworkOptimizer.MODE_SYSTEM.equals(mode)) return getString(R.string.network_dns_system);
        return getString(R.string.network_dns_auto);
    }

    /**
     * Cycles MODE_AUTO, MODE_SYSTEM, MODE_CLOUDFLARE, MODE_GOOGLE, MODE_QUAD9, MODE_MANUAL and
     * back to MODE_AUTO; an unrecognised stored mode also moves on to MODE_AUTO.
     */
    private void cycleDnsMode() {
        String current = NetworkOptimizer.configuredMode(this);
        String next;
        if (NetworkOptimizer.MODE_AUTO.equals(current)) next = NetworkOptimizer.MODE_SYSTEM;
        else if (NetworkOptimizer.MODE_SYSTEM.equals(current)) next = NetworkOptimizer.MODE_CLOUDFLARE;
        else if (NetworkOptimizer.MODE_CLOUDFLARE.equals(current)) next = NetworkOptimizer.MODE_GOOGLE;
        else if (NetworkOptimizer.MODE_GOOGLE.equals(current)) next = NetworkOptimizer.MODE_QUAD9;
        else if (NetworkOptimizer.MODE_QUAD9.equals(current)) next = NetworkOptimizer.MODE_MANUAL;
        else next = NetworkOptimizer.MODE_AUTO;
        // The hint is decided before the mode is saved and applied after renderNetworkControls(),
        // so it replaces the normal status text when manual mode has no IP-literal address stored.
        boolean needsManualHint = NetworkOptimizer.MODE_MANUAL.equals(next) && !NetworkOptimizer.isIpLiteral(NetworkOptimizer.manualDns(this));
        NetworkOptimizer.setConfiguredMode(this, next);
        renderNetworkControls();
        if (needsManualHint) networkOptimizerStatus.setText(R.string.network_manual_first);
    }

    private void applyManualDns() {
        // The input is trimmed and setManualDns() decides whether it is valid; on rejection
        // nothing is re-rendered, so the status keeps the invalid message.
        String value = manualDnsInput.getText() == null ? "" : manualDnsInput.getText().toString().trim();
        if (!NetworkOptimizer.setManualDns(this, value)) {
            networkOptimizerStatus.setText(R.string.network_manual_invalid);
            android.widget.Toast.makeText(this, R.string.network_manual_invalid, android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        renderNetworkControls();
        // This is set after renderNetworkControls() so the confirmation replaces the status text
        // that call writes.
        networkOptimizerStatus.setText(getString(R.string.network_manual_applied, value));
    }

    private void optimizeConnection() {
        ActivePlaylist active = PlaylistManager.current(this);
        if (!active.valid()) {
            networkOptimizerStatus.setText(R.string.network_optimizer_no_playlist);
            return;
        }
        // The button stays disabled while the test runs, which prevents a second concurrent run;
        // both callbacks enable it again.
        optimizeConnectionButton.setEnabled(false);
        networkOptimizerStatus.setText(R.string.network_optimizer_testing);
        NetworkOptimizer.optimize(this, active, new Callback<NetworkOptimizer.TestResult>() {
            @Override public void ok(NetworkOptimizer.TestResult result) {
                runOnUiThread(() -> {
                    // Results are dropped once the activity is finishing, so no views are updated
                    // on a screen that is closing.
                    if (isFinishing()) return;
                    optimizeConnectionButton.setEnabled(true);
                    renderNetworkControls();
                    if (!result.dnsApplicable) {
                        // When DNS does not apply, a non-positive millis is shown as 0, so -1 is
                        // displayed as 0.
                        networkOptimizerStatus.setText(getString(R.string.network_optimizer_ip_direct, result.millis > 0 ? result.millis : 0L));
                    } else {
                        networkOptimizerStatus.setText(getString(R.string.network_optimizer_result, dnsModeLabel(result.mode), result.millis));
                    }
                });
            }
            @Override public void error(String message) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    optimizeConnectionButton.setEnabled(true);
                    networkOptimizerStatus.setText(R.string.network_optimizer_failed);
                });
            }
        });
    }

    private void changeLanguage(String lang) {
        // Picking the language already in use returns early and avoids a needless recreate().
        if (lang.equals(LocaleHelper.language(this))) return;
        LocaleHelper.setLanguage(this, lang);
        Prefs.putLong(this, "language_changed_at", System.currentTimeMillis());
        // recreate() runs attachBaseContext and onCreate again, so every string reloads in the new
        // language.
        recreate();
    }

    private void cycleRatio() {
        String r = Prefs.s(this, "player_ratio");
        String next;
        // Cycles fit, fill, zoom and back to fit, with an empty value treated as fit.
        if (r.isEmpty() || "fit".equals(r)) next = "fill";
        else if ("fill".equals(r)) next = "zoom";
        else next = "fit";
        Prefs.put(this, "player_ratio", next);
        renderToggles();
    }

    private void checkUpdate() {
        // The earlier result is discarded and the install button hidden before the request, so a
        // stale update cannot be installed while this check is running.
        pendingUpdate = null;
        installUpdateButton.setVisibility(View.GONE);
        updateStatus.setText(R.string.update_checking);
        AppUpdateManager.check(new Callback<UpdateInfo>() {
            @Override public void ok(UpdateInfo result) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    if (result.newerThanCurrent()) {
                        pendingUpdate = result;
                        // When the manifest has no name the numeric code is shown instead, so
                        // versionCode 42 with an empty name displays "42".
                        String version = result.versionName.isEmpty() ? String.valueOf(result.versionCode) : result.versionName;
                        updateStatus.setText(getString(R.string.update_available_settings, version));
                        installUpdateButton.setVisibility(View.VISIBLE);
                        // A mandatory update opens the prompt at once; an optional one only moves
                        // focus to the install button.
                        if (result.mandatory) AppUpdateManager.showUpdatePrompt(SettingsActivity.this, result);
                        else installUpdateButton.requestFocus();
                    } else {
                        updateStatus.setText(getString(R.string.update_up_to_date, BuildConfig.VERSION_NAME));
                    }
                });
            }
            @Override public void error(String message) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    updateStatus.setText(R.string.update_server_not_ready);
                });
            }
        });
    }

    private void refreshLicense() {
        licenseInfo.setText(R.string.license_checking);
        PipocaPlayLicenseApi.register(this, new Callback<LicenseState>() {
            @Override public void ok(LicenseState state) { runOnUiThread(() -> {
                if (isFinishing()) return;
                // Device info is redrawn before the license line, so it reflects DeviceIdentity as
                // it stands after registration.
                renderStaticInfo();
                String expiry = friendlyExpiry(state.expiry);
                String status;
                // allowed takes priority; otherwise the status values "bloqueado" and "seguranca"
                // show as blocked, and any other value shows as expired.
                if (state.allowed) status = getString(R.string.status_active);
                else if ("bloqueado".equals(state.status) || "seguranca".equals(state.status)) status = getString(R.string.status_blocked);
                else status = getString(R.string.status_expired);
                licenseInfo.setText(getString(R.string.license_info_format, state.shortLabel(SettingsActivity.this), expiry, status));
            }); }
            // The API message is shown as it is, and this path has no finishing check, unlike the
            // ok path.
            @Override public void error(String message) { runOnUiThread(() -> licenseInfo.setText(message)); }
        });
    }

    /**
     * A value starting YYYY-MM-DD becomes DD/MM/YYYY; null, blank or the text "null" gives "-",
     * and any other value is cut to its first 19 characters.
     */
    private String friendlyExpiry(String raw) {
        if (raw == null || raw.trim().isEmpty() || "null".equalsIgnoreCase(raw.trim())) return "-";
        String v = raw.trim();
        if (v.length() >= 10 && v.charAt(4) == '-' && v.charAt(7) == '-') return v.substring(8,10) + "/" + v.substring(5,7) + "/" + v.substring(0,4);
        return v.length() > 19 ? v.substring(0, 19) : v;
    }

    private void clearCache() {
        CacheStore.clearAll(this);
        SearchCatalogStore.clearAll(this);
        Glide.get(this).clearMemory();
        // Glide's disk cache has to be cleared off the main thread, so that work runs on a named
        // thread and its failures are ignored, while the memory clear stays on the calling thread.
        new Thread(() -> { try { Glide.get(this).clearDiskCache(); } catch (Exception ignored) {} }, "pipoca-cache-clear").start();
        // The toast appears right away, possibly before the disk clear has finished.
        android.widget.Toast.makeText(this, R.string.cache_cleared, android.widget.Toast.LENGTH_LONG).show();
    }

    private void testConnection() {
        connectionStatus.setText(R.string.connection_testing);
        // Timing starts before the request, and the elapsed time is clamped to at least 1, so a
        // reply within the same millisecond shows 1 ms.
        long start = System.currentTimeMillis();
        Http.get("https://streaming.example/", new Callback<String>() {
            @Override public void ok(String result) { long ms = Math.max(1, System.currentTimeMillis() - start); runOnUiThread(() -> connectionStatus.setText(getString(R.string.connection_ok, ms))); }
            @Override public void error(String message) { runOnUiThread(() -> connectionStatus.setText(R.string.connection_error)); }
        });
    }
}
