package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import site.priridor.standins.StandIns;

/** App update from the main screen (job 18): AppUpdateManager.autoCheck and continuePendingInstall, with the update site stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class UpdateTest {
    /**
     * Controllers opened by the current test, in order; close() pauses, stops and destroys each
     * one so no activity outlives its test.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();

    @After public void close() {
        for (ActivityController<MainActivity> c : opened) c.pause().stop().destroy();
    }

    private ActivityController<MainActivity> open() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(c);
        return c;
    }

    /**
     * Pumps the main looper until the latest dialog is showing, because the check result arrives
     * off the main thread and the dialog is not there right after setup.
     */
    private static AlertDialog prompt() {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void autoCheckPromptsForTheNewerBuildAtMostOnceAnHour() throws Exception {
        StandIns.start();
        MainActivity a = open().get();
        AlertDialog prompt = prompt();
        assertEquals(a.getString(R.string.update_available_title), shadowOf(prompt).getTitle().toString());
        assertEquals(a.getString(R.string.update_available_message, "1.0.4"), shadowOf(prompt).getMessage().toString());
        // The check time is saved when the check runs; the later steps compare against this value.
        long checked = Prefs.l(a, "last_update_check");
        assertTrue(checked > 0);
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        open(); // within the hour: no check, no prompt
        assertEquals(checked, Prefs.l(a, "last_update_check"));
        // The same dialog object as before means the second opening built no new prompt.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());

        // Moving the saved time back by one hour plus 1 ms (3,600,001 ms) makes the last check
        // older than an hour, so the next opening checks again and shows a new dialog.
        Prefs.putLong(a, "last_update_check", checked - 3_600_001L);
        MainActivity later = open().get();
        assertTrue(prompt() != prompt);
        assertTrue(Prefs.l(later, "last_update_check") >= checked);
    }

    @Test public void continuePendingInstallResumesADownloadedPackage() throws Exception {
        StandIns.start();
        ActivityController<MainActivity> c = open();
        MainActivity a = c.get();
        // "Update now" downloads the package; installs from this app are not allowed yet, so the system setting opens.
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download runs off the main thread, so this waits until an activity start has been
        // recorded.
        SettingsActivityTest.waitClock(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent allow = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        assertEquals("package:" + a.getPackageName(), allow.getDataString());
        assertEquals(a.getString(R.string.update_allow_install), ShadowToast.getTextOfLatestToast());
        File apk = new File(Prefs.s(a, "pending_update_apk"));
        // More than 1024 bytes on disk rules out an empty or short error body saved as the
        // package.
        assertTrue(apk.length() > 1024);

        // The user allows it and comes back: onResume installs the downloaded package.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming runs onResume, which is expected to pick up the pending package now
        // that installs are allowed.
        c.pause().resume();
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://" + a.getPackageName() + ".fileprovider/updates/" + apk.getName(), install.getDataString());
        // After the hand-off to the installer, the pending path is cleared, so a later resume does
        // not install it again.
        assertEquals("", Prefs.s(a, "pending_update_apk"));

        // A pending package that is not newer than the installed build is dropped, not installed.
        Prefs.put(a, "pending_update_apk", apk.getPath());
        // Setting the pending version to the installed version code makes the package not newer.
        Prefs.putLong(a, "pending_update_version", BuildConfig.VERSION_CODE);
        c.pause().resume();
        // No started activity means nothing was installed; the cleared preference shows the
        // package was dropped.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("", Prefs.s(a, "pending_update_apk"));
    }
}
