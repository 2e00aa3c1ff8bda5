/*
 * Exercises the settings screen through Robolectric: language switching, the update check and
 * install, toggles, cache clearing, licence and connection checks, DNS modes and player
 * diagnostics. Each test opens the screen once through open(), which keeps the controller in a
 * field so the text and click helpers and the teardown reach the current instance, including after
 * a language change rebuilds it. External services come from StandIns.start() or from a panel
 * built on demand by panelUrl(); background work is awaited with TestSupport.waitFor, or with
 * waitClock when the screen posts delayed tasks. The teardown restores the system property and
 * default locale that tests change.
 */
package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.priridor.standins.StandIns;
import site.priridor.standins.XtreamPanel;

/** SettingsActivity's actions (job 17), with the stand-ins for the update site, connection test, licence, panel and DNS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class SettingsActivityTest {
    /**
     * Default locale captured when the test instance is built, restored after each test so a
     * language change cannot leak into the next.
     */
    private final Locale locale = Locale.getDefault();
    private ActivityController<SettingsActivity> controller;
    /**
     * Only set by tests that call panelUrl(); a test may stop it early and set it to null, which
     * the teardown allows for.
     */
    private XtreamPanel panel;

    @After public void close() {
        if (controller != null) controller.pause().stop().destroy();
        if (panel != null) panel.stop();
        // Drops the update manifest override that the update test sets.
        System.clearProperty("standins.update");
        Locale.setDefault(locale);
    }

    private SettingsActivity open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        return controller.get();
    }

    /**
     * Reads from controller.get() on each call, so it follows the new instance after a recreate.
     */
    private String text(int id) { return ((TextView) controller.get().findViewById(id)).getText().toString(); }
    private void click(int id) { controller.get().findViewById(id).performClick(); }
    private String s(int id, Object... args) { return controller.get().getString(id, args); }

    /** TestSupport.waitFor that also moves the looper's clock, for posted delays. */
    static void waitClock(BooleanSupplier condition) {
        // Each poll first idles the main looper for 100 ms, so delayed posts can run between
        // checks.
        TestSupport.waitFor(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); return condition.getAsBoolean(); });
    }

    private String panelUrl() throws Exception {
        panel = TestSupport.panel();
        return panel.baseUrl();
    }

    @Test public void languageButtonsChangeTheScreensTexts() {
        open();
        // Each row is a button id name, the expected current-language label and the expected
        // update button text in that language.
        String[][] shown = {{"languageEsButton", "Idioma actual: Español", "Buscar actualización"},
                {"languageEnButton", "Current language: English", "Check for update"},
                {"languagePtButton", "Idioma atual: Português (Brasil)", "Verificar atualização"}};
        // The screen opens in Portuguese, the last row, so the loop ends back on the starting
        // language.
        assertEquals(shown[2][1], text(R.id.languageCurrent));
        for (String[] lang : shown) {
            SettingsActivity before = controller.get();
            // Resolves the button id from its name at run time.
            click(before.getResources().getIdentifier(lang[0], "id", before.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            // A language change rebuilds the activity: the old instance is destroyed and the
            // controller now holds a new one.
            assertTrue(before.isDestroyed() && before != controller.get()); // recreated
            assertEquals(lang[1], text(R.id.languageCurrent));
            assertEquals(lang[2], text(R.id.checkUpdateButton));
        }
    }

    @Test public void updateCheckInstallHashCheckAndMandatoryPrompt() throws Exception {
        StandIns.start();
        SettingsActivity a = open();
        // Allows the package-install permission, so the install step goes on to start the
        // installer.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        click(R.id.checkUpdateButton);
        assertEquals(s(R.string.update_checking), text(R.id.updateStatusText));
        TestSupport.waitFor(() -> text(R.id.updateStatusText).equals(s(R.string.update_available_settings, "1.0.4")));
        assertTrue(a.findViewById(R.id.installUpdateButton).isShown());
        // A non-mandatory update only shows the install button and opens no prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(R.id.installUpdateButton);
        Dialog progress = ShadowDialog.getLatestDialog();
        TextView title = progress.findViewById(R.id.updateDialogTitle), percent = progress.findViewById(R.id.updateDialogPercent);
        assertEquals(s(R.string.updating_app_title), title.getText().toString());
        // Download progress is posted with delays, so the clock must move until the installer
        // intent is queued.
        waitClock(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.updateDialogProgress)).getProgress());
        assertEquals("100%", percent.getText().toString());
        assertFalse(progress.isShowing());
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over through the app's FileProvider from the updates folder in the
        // cache.
        assertEquals("content://" + a.getPackageName() + ".fileprovider/updates/PririDor-Mobile-update-5.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A manifest whose sha256 does not match the package: the download is deleted and nothing is installed.
        System.setProperty("standins.update", "{\"sha256\":\"" + "0".repeat(64) + "\"}");
        click(R.id.checkUpdateButton);
        TestSupport.waitFor(() -> a.findViewById(R.id.installUpdateButton).isShown());
        click(R.id.installUpdateButton);
        // Waits for the hash error toast to confirm the check ran before asserting that nothing
        // started and the file is gone.
        waitClock(() -> s(R.string.update_hash_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(new File(a.getCacheDir(), "updates/PririDor-Mobile-update-5.apk").exists());

        // A mandatory update opens the prompt at once, without a way to put it off.
        System.setProperty("standins.update", "{\"mandatory\":true}");
        click(R.id.checkUpdateButton);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(s(R.string.update_required_title), shadowOf(prompt).getTitle().toString());
        // The negative button is present but not shown, so the prompt cannot be put off.
        assertFalse(prompt.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        prompt.dismiss();
    }

    @Test public void togglesRatioAndStreamFormat() {
        SettingsActivity a = open();
        // Each row is a button id, its label when on and its label when off; both start on and one
        // click turns them off.
        for (int[] t : new int[][] {{R.id.autoUpdateButton, R.string.auto_update_on, R.string.auto_update_off},
                {R.id.autoNextButton, R.string.auto_next_on, R.string.auto_next_off}}) {
            assertEquals(s(t[1]), text(t[0]));
            click(t[0]);
            assertEquals(s(t[2]), text(t[0]));
        }
        assertFalse(Prefs.b(a, "auto_update_check", true) || Prefs.b(a, "auto_next_episode", true));

        assertEquals(s(R.string.ratio_fit), text(R.id.playerRatioButton));
        // Each click moves to the next ratio: fit, then fill, then zoom, and back to fit.
        for (String r : new String[] {"fill", "zoom", "fit"}) {
            click(R.id.playerRatioButton);
            assertEquals(r, Prefs.s(a, "player_ratio"));
            assertEquals(s(a.getResources().getIdentifier("ratio_" + r, "string", a.getPackageName())), text(R.id.playerRatioButton));
        }

        assertEquals(s(R.string.stream_format_ts_selected), text(R.id.streamTsButton));
        click(R.id.streamHlsButton);
        assertEquals("hls", Prefs.s(a, "stream_format"));
        // After choosing HLS, the TS button loses its selected label and the HLS button gains it.
        assertEquals(s(R.string.stream_format_ts) + s(R.string.stream_format_hls_selected), text(R.id.streamTsButton) + text(R.id.streamHlsButton));
        click(R.id.streamTsButton);
        assertEquals("ts", Prefs.s(a, "stream_format"));
        assertEquals(s(R.string.stream_format_ts_selected), text(R.id.streamTsButton));
    }

    @Test public void clearCacheEmptiesCatalogSearchAndImageCaches() throws Exception {
        SettingsActivity a = open();
        String dns = panelUrl();
        PlaylistManager.saveOwn(a, dns, "demo", "demo123");
        ActivePlaylist list = PlaylistManager.current(a);
        XtreamApi api = new XtreamApi(dns, "demo", "demo123");
        // One movie entry in the home cache, so loadHome gives a non-null result until the cache
        // is cleared.
        CacheStore.HomeCache home = new CacheStore.HomeCache();
        home.movies.add(new MediaEntry());
        CacheStore.saveHome(a, list, home);
        Object[] found = new Object[1];
        Callback<List<MediaEntry>> search = new Callback<List<MediaEntry>>() {
            @Override public void ok(List<MediaEntry> result) { found[0] = result; }
            @Override public void error(String message) { found[0] = message; }
        };
        // First search goes to the panel and fills the search cache.
        SearchCatalogStore.search(a, list, api, "porto", search);
        TestSupport.waitFor(() -> found[0] instanceof List && ((List<?>) found[0]).size() == 1);
        String image = dns + "/images/movie-port.png";
        ImageView first = new ImageView(a);
        Glide.with(first).load(image).into(first);
        File disk = new File(a.getCacheDir(), "glide");
        // Glide writes to the glide folder under the cache directory; waiting for a file there
        // makes sure the disk cache is filled.
        TestSupport.waitFor(() -> first.getDrawable() != null && disk.list().length > 0);

        panel.stop(); // from here only the caches can answer
        panel = null;
        found[0] = null;
        // With the panel stopped, the cached search answers before the call returns, so no wait is
        // needed.
        SearchCatalogStore.search(a, list, api, "porto", search);
        assertTrue(found[0] instanceof List);
        ImageView cached = new ImageView(a);
        // The image still loads from Glide's caches at once.
        Glide.with(cached).load(image).into(cached);
        assertTrue(cached.getDrawable() != null);

        click(R.id.clearCacheButton);
        assertEquals(s(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
        assertNull(CacheStore.loadHome(a, list));
        found[0] = null;
        // After clearing, the search has to ask the stopped panel and ends in an error message.
        SearchCatalogStore.search(a, list, api, "porto", search);
        TestSupport.waitFor(() -> found[0] instanceof String);
        ImageView after = new ImageView(a);
        Glide.with(after).load(image).into(after);
        assertNull(after.getDrawable());
        // The disk folder empties in the background, hence the wait.
        TestSupport.waitFor(() -> disk.list().length == 0);
    }

    @Test public void licenceInfoAndConnectionTestFromTheStandIns() throws Exception {
        StandIns.start();
        open();
        // Licence info text the screen shows for the refused licence, in Portuguese.
        String refused = "Plano: Acesso vencido\nVencimento: -\nStatus: Acesso vencido";
        TestSupport.waitFor(() -> text(R.id.settingsLicenseInfo).equals(refused));
        click(R.id.settingsCheckLicenseButton);
        // Checking shows the interim label before the same refused answer returns.
        assertEquals(s(R.string.license_checking), text(R.id.settingsLicenseInfo));
        TestSupport.waitFor(() -> text(R.id.settingsLicenseInfo).equals(refused));

        click(R.id.testConnectionButton);
        assertEquals(s(R.string.connection_testing), text(R.id.connectionStatusText));
        // The connection test reports OK with a timing in milliseconds.
        TestSupport.waitFor(() -> text(R.id.connectionStatusText).matches("Conexão OK • \\d+ ms"));
    }

    @Test public void networkOptimizerDnsModeCycleAndManualDns() throws Exception {
        SettingsActivity a = open();
        click(R.id.optimizeConnectionButton);
        // With no playlist saved there is nothing to optimise, so only a status message appears.
        assertEquals(s(R.string.network_optimizer_no_playlist), text(R.id.networkOptimizerStatus));

        // Six clicks go through every mode in order and end on auto, where the cycle started.
        int[] cycle = {R.string.network_dns_system, R.string.network_dns_cloudflare, R.string.network_dns_google,
                R.string.network_dns_quad9, R.string.network_dns_manual, R.string.network_dns_auto};
        for (int label : cycle) {
            click(R.id.dnsModeButton);
            assertEquals(s(R.string.network_dns_mode_format, s(label)), text(R.id.dnsModeButton));
        }
        assertEquals("auto", NetworkOptimizer.configuredMode(a));

        EditText manual = a.findViewById(R.id.manualDnsInput);
        // A host name is refused: only an IP address is accepted, and the mode and stored value
        // stay as they were.
        manual.setText("dns.example");
        click(R.id.applyManualDnsButton);
        assertEquals(s(R.string.network_manual_invalid), text(R.id.networkOptimizerStatus));
        assertEquals(s(R.string.network_manual_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("", NetworkOptimizer.manualDns(a));
        assertEquals("auto", NetworkOptimizer.configuredMode(a));
        // Surrounding spaces are trimmed before the address is stored and the mode becomes manual.
        manual.setText(" 127.0.0.1 ");
        click(R.id.applyManualDnsButton);
        assertEquals(s(R.string.network_manual_applied, "127.0.0.1"), text(R.id.networkOptimizerStatus));
        assertEquals("manual", NetworkOptimizer.configuredMode(a));

        // The optimizer on an IP-literal panel: one system timing, no resolver is asked.
        String dns = panelUrl();
        PlaylistManager.saveOwn(a, dns, "demo", "demo123");
        click(R.id.optimizeConnectionButton);
        assertEquals(s(R.string.network_optimizer_testing), text(R.id.networkOptimizerStatus));
        // The button stays disabled while the timing runs and is enabled again when it ends.
        assertFalse(a.findViewById(R.id.optimizeConnectionButton).isEnabled());
        TestSupport.waitFor(() -> text(R.id.networkOptimizerStatus).matches("Servidor por IP direto: DNS não se aplica \\(\\d+ ms\\)"));
        assertTrue(a.findViewById(R.id.optimizeConnectionButton).isEnabled());

        // Manual DNS 127.0.0.1 (dnsmasq) resolves the panel's host name, which the system resolver does not know.
        assertTrue("dnsmasq did not start", StandIns.startDns());
        // Same panel reached by a host name that only the local DNS server resolves.
        String named = "http://panel.priridor.test:" + panel.port();
        assertEquals("ok", authenticate(named));
        click(R.id.dnsModeButton); // manual → auto: system resolver for a host without a saved best mode
        assertEquals("auto", NetworkOptimizer.configuredMode(a));
        assertFalse("ok".equals(authenticate(named)));
    }

    /**
     * Runs one authentication and blocks until either callback answers, giving "ok" or "error: "
     * plus the message.
     */
    private static String authenticate(String dns) {
        String[] answer = new String[1];
        new XtreamApi(dns, "demo", "demo123").authenticate(new Callback<Boolean>() {
            @Override public void ok(Boolean result) { answer[0] = "ok"; }
            @Override public void error(String message) { answer[0] = "error: " + message; }
        });
        TestSupport.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    @Test public void diagnosticsSummaryExportAndClear() throws Exception {
        SettingsActivity a = open();
        assertEquals(s(R.string.player_diag_empty), text(R.id.playerDiagnosticsStatus));
        click(R.id.exportPlayerLogButton);
        // With an empty log, export fails with a toast and starts nothing.
        assertEquals(s(R.string.player_diag_share_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        PlayerDiagnostics.startSession(a, true, "Canal Notícias 24h");
        PlayerDiagnostics.log(a, "PLAYER_ERROR", "http://127.0.0.1:9/live/demo/demo123/101.ts falhou");
        // Pause and resume make the screen count the log entries again; one entry is reported.
        controller.pause().resume();
        assertEquals(s(R.string.player_diag_ready, 1L), text(R.id.playerDiagnosticsStatus));
        click(R.id.exportPlayerLogButton);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + a.getPackageName() + ".fileprovider/diagnostics/priridor_player.log", log.toString());
        String shared = Files.readString(PlayerDiagnostics.getLogFile(a).toPath());
        // The shared log starts with the session marker, has URLs replaced by a placeholder, and
        // leaves out the password found in them.
        assertTrue(shared.contains("SESSION_START") && shared.contains("[url-redacted]") && !shared.contains("demo123"));

        click(R.id.clearPlayerLogButton);
        assertEquals(s(R.string.player_diag_empty), text(R.id.playerDiagnosticsStatus));
        assertEquals(s(R.string.player_diag_cleared), ShadowToast.getTextOfLatestToast());
        // Clearing deletes the log file itself, not only its contents.
        assertFalse(PlayerDiagnostics.getLogFile(a).exists());
    }
}
