/*
 * Runs MainActivity under Robolectric. Before each test StandIns.stop is called, so the licence
 * server does not answer unless a test calls StandIns.start. Tests set up state through
 * TestSupport (a saved allowed licence, an XtreamPanel) and PlaylistManager.saveOwn. They drive
 * the form with type, which fills DNS, user and password and clicks login, and they poll the
 * asynchronous outcome with TestSupport.waitFor. close destroys the activity and stops any panel,
 * so no test inherits another's server.
 */
package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import site.priridor.standins.StandIns;
import site.priridor.standins.XtreamPanel;

/** The licence gate and the access screen (jobs 2 to 5), with the licence server refusing or out of reach. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class MainAccessTest {
    private XtreamPanel panel;
    /**
     * Stored in a field so close can pause, stop and destroy the activity after each test; it
     * stays null when a test never starts one.
     */
    private ActivityController<MainActivity> controller;

    @Before public void licenceServerOutOfReach() {
        StandIns.stop();
    }

    @After public void close() {
        if (controller != null) controller.pause().stop().destroy();
        if (panel != null) panel.stop();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * The panel is also stored in the field so close stops it, and its base URL serves as the
     * typed or saved DNS.
     */
    private String panelUrl() throws Exception {
        panel = TestSupport.panel();
        return panel.baseUrl();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void type(MainActivity activity, String dns, String user, String pass) {
        ((EditText) activity.findViewById(R.id.dnsInput)).setText(dns);
        ((EditText) activity.findViewById(R.id.userInput)).setText(user);
        ((EditText) activity.findViewById(R.id.passInput)).setText(pass);
        activity.findViewById(R.id.loginButton).performClick();
    }

    @Test public void refusedLicenceShowsTheRenewOverlayForThisDevice() throws Exception {
        StandIns.start();
        MainActivity activity = start();
        TestSupport.waitFor(() -> shown(activity, R.id.renewOverlay));
        assertTrue(text(activity, R.id.renewMessage).length() > 0);
        assertTrue(text(activity, R.id.renewDevice).contains(DeviceIdentity.deviceId(activity)));
        assertEquals("Acesso vencido", Prefs.s(activity, "license_label"));
        // After a refusal, pressing the check button only shows the pending toast, and the overlay
        // stays up.
        activity.findViewById(R.id.renewCheckButton).performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.verification_pending).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(activity, R.id.renewOverlay));
    }

    @Test public void savedAllowedStateOpensTheAppWhenTheServerIsSilent() {
        TestSupport.savedAllowedLicence();
        // With a saved allowed licence and a saved own list, the app screen opens without a server
        // answer, and the toast joins the two messages with one space.
        PlaylistManager.saveOwn(TestSupport.app(), "http://127.0.0.1:9", "demo", "demo123");
        MainActivity activity = start();
        TestSupport.waitFor(() -> shown(activity, R.id.appScreen));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.server_no_response_now) + " " + activity.getString(R.string.using_saved_data)));
        assertEquals(Prefs.s(activity, "license_label"), text(activity, R.id.topPlanBadge));
    }

    @Test public void nothingSavedKeepsTheAccessScreenWhenTheServerIsSilent() throws Exception {
        PlaylistManager.saveOwn(TestSupport.app(), panelUrl(), "demo", "demo123");
        MainActivity activity = start();
        // With no saved licence, the access screen stays up, and the demo button only shows the
        // wait-for-licence message instead of opening the app.
        TestSupport.waitFor(() -> activity.getString(R.string.server_no_response_now).equals(text(activity, R.id.accessStatusText)));
        assertTrue(shown(activity, R.id.accessScreen));
        assertTrue(!shown(activity, R.id.appScreen));
        activity.findViewById(R.id.demoPreviewButton).performClick();
        assertTrue(!shown(activity, R.id.appScreen));
        assertEquals(activity.getString(R.string.wait_license_check), text(activity, R.id.accessStatusText));
    }

    @Test public void ownListLoginSavesTheListAndOpensTheApp() throws Exception {
        TestSupport.savedAllowedLicence();
        String dns = panelUrl();
        MainActivity activity = start();
        TestSupport.waitFor(() -> activity.getString(R.string.server_no_response_now).equals(text(activity, R.id.accessStatusText)));
        // The login is typed only after the silent-server status appears; the list saved
        // afterwards must carry source "own" and the typed DNS and user.
        type(activity, dns, "demo", "demo123");
        TestSupport.waitFor(() -> shown(activity, R.id.appScreen));
        ActivePlaylist current = PlaylistManager.current(activity);
        assertEquals("own", current.source);
        assertEquals(dns, current.dns);
        assertEquals("demo", current.user);
    }

    @Test public void loginFormRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        TestSupport.savedAllowedLicence();
        String dns = panelUrl();
        MainActivity activity = start();
        // An empty password is refused at once with no waiting, but a wrong one needs the panel's
        // answer, so the check below polls for the refusal text.
        type(activity, dns, "demo", "");
        assertEquals(activity.getString(R.string.fill_xtream_fields), text(activity, R.id.accessStatusText));
        type(activity, dns, "demo", "errada");
        TestSupport.waitFor(() -> "Login, senha ou DNS recusado pelo servidor.".equals(text(activity, R.id.accessStatusText)));
        assertTrue(!PlaylistManager.current(activity).valid());
        assertTrue(shown(activity, R.id.accessScreen));
    }

    @Test public void refusedAccountLinkShowsTheMastersMessage() throws Exception {
        StandIns.start();
        MainActivity activity = start();
        // Switching to this mode hides the DNS field, which is why the DNS is typed empty; with
        // the licence server started, the link is refused.
        activity.findViewById(R.id.loginModePipoca).performClick();
        assertTrue(!shown(activity, R.id.dnsInput));
        type(activity, "", "cliente", "senha");
        TestSupport.waitFor(() -> text(activity, R.id.accessStatusText).startsWith("Conta não vinculada"));
        assertTrue(!PlaylistManager.current(activity).valid());
    }

    @Test public void officialMasterDnsGoesToTheAccountLink() {
        MainActivity activity = start();
        // A DNS equal to the official master host is sent to the account link, so the status shows
        // master_link_pending straight away.
        type(activity, "streamhub.example", "cliente", "senha");
        assertEquals(activity.getString(R.string.master_link_pending), text(activity, R.id.accessStatusText));
    }

    @Test public void deviceIdCardShowsAndCopiesTheId() {
        MainActivity activity = start();
        String id = DeviceIdentity.deviceId(activity);
        assertEquals(id, text(activity, R.id.activationDeviceId));
        // A click copies the id as the first clip item and shows the copy toast.
        activity.findViewById(R.id.deviceIdCard).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.device_copy_toast), ShadowToast.getTextOfLatestToast());
    }
}
