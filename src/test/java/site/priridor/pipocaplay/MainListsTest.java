/*
 * Covers continue watching, the lists screen and the settings panel in MainActivity. The licence
 * is saved through PlaylistManager.applyLicense and carries one reserve list in slot 1, pointing
 * at the same local panel with other credentials. Setup also saves an own list but does not launch
 * the activity: each test first seeds preferences or stored progress, then calls start(), which
 * waits for the app screen. Every test must call start(), because close() uses the controller it
 * sets.
 */
package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.priridor.standins.StandIns;
import site.priridor.standins.XtreamPanel;

/** Continue watching, the lists screen and the settings panel (jobs 13, 14 and 16), behind the licence. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class MainListsTest {
    private XtreamPanel panel;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void behindTheLicence() throws Exception {
        StandIns.stop();
        panel = TestSupport.panel();
        // An allowed annual plan with one reserve list, as applyLicense saves it.
        PlaylistManager.applyLicense(TestSupport.app(), TestSupport.license("{\"liberado\":true,\"plano\":\"app_anual\","
                + "\"restanteSegundos\":864000,\"listasReserva\":[{\"slot\":1,\"nome\":\"Reserva Família\",\"dns\":\""
                + panel.baseUrl() + "\",\"usuario\":\"reserva\",\"senha\":\"reserva123\"}]}"));
        // Saved after the licence, so the own list is the one in use when the activity starts.
        PlaylistManager.saveOwn(TestSupport.app(), panel.baseUrl(), "demo", "demo123");
    }

    @After public void close() {
        controller.pause().stop().destroy();
        panel.stop();
    }

    /**
     * Kept apart from setup so tests can seed stores before the activity reads them on launch.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.appScreen).getVisibility() == View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a progress record bound to the current playlist's signature, so it belongs to the
     * active list. The duration is fixed at 80 s, which makes the movie at 40 s halfway and the
     * series at 20 s a quarter.
     */
    private static ContinueWatchingStore.Record record(String kind, String id, String title, long position) {
        ContinueWatchingStore.Record record = new ContinueWatchingStore.Record();
        record.playlistSignature = PlaylistManager.current(TestSupport.app()).signature();
        record.kind = kind;
        record.contentId = id;
        record.title = title;
        record.positionMs = position;
        record.durationMs = 80_000L;
        return record;
    }

    /**
     * Saves a movie and a series episode before launch. The row is expected to show both, with the
     * series at child 0 and the movie at child 1.
     */
    @Test public void continueWatchingResumesMoviesAndSeriesAndClears() {
        ContinueWatchingStore.Record movie = record("movie", "202", "Fuga na Serra", 40_000L);
        movie.url = panel.baseUrl() + "/movie/demo/demo123/202.mp4";
        ContinueWatchingStore.saveProgress(TestSupport.app(), movie);
        ContinueWatchingStore.Record series = record("series", "301", "Faróis do Sul", 20_000L);
        series.episodeId = "30202";
        series.season = 2;
        series.episode = 2;
        ContinueWatchingStore.saveProgress(TestSupport.app(), series);
        start();
        RecyclerView row = activity.findViewById(R.id.continueWatchingList);
        assertEquals(2, row.getAdapter().getItemCount());
        assertEquals("Faróis do Sul", ((TextView) row.getChildAt(0).findViewById(R.id.continueTitle)).getText().toString());

        // A series resumes through SeriesActivity with episode id 30202, season 2 and the 20 s
        // position, not straight in the player.
        row.getChildAt(0).performClick();
        Intent resumeSeries = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), resumeSeries.getComponent().getClassName());
        assertTrue(resumeSeries.getBooleanExtra("resume_from_continue", false));
        assertEquals("30202", resumeSeries.getStringExtra("resume_episode_id"));
        assertEquals(2, resumeSeries.getIntExtra("resume_season", 0));
        assertEquals(20_000L, resumeSeries.getLongExtra("resume_position_ms", 0L));

        // A movie resumes directly in PlayerActivity with its stored URL first and the 40 s
        // position.
        row.getChildAt(1).performClick();
        Intent resumeMovie = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), resumeMovie.getComponent().getClassName());
        assertEquals(movie.url, resumeMovie.getStringArrayListExtra("urls").get(0));
        assertEquals(40_000L, resumeMovie.getLongExtra("resume_position_ms", 0L));

        // Clearing empties the row without a wait, and the status view, found by tag, shows the
        // empty message.
        activity.findViewById(R.id.clearContinueWatchingButton).performClick();
        assertEquals(0, row.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.continue_watching_empty),
                ((TextView) activity.findViewById(R.id.root).findViewWithTag("continue_status")).getText().toString());
    }

    /**
     * The primary button carries the in-use suffix. Reserve 1 shows its licence name, and reserve
     * 2, absent from the licence, is disabled with the empty label.
     */
    @Test public void listsScreenSwitchesToAReserveAndBack() {
        // Subscription credentials from an earlier licence: this annual plan does not allow that list.
        Prefs.put(TestSupport.app(), "managed_dns", panel.baseUrl());
        Prefs.put(TestSupport.app(), "managed_user", "reserva");
        Prefs.put(TestSupport.app(), "managed_pass", "reserva123");
        start();
        activity.findViewById(R.id.menuLists).performClick();
        assertTrue(text(R.id.listPrimaryButton).endsWith(activity.getString(R.string.list_in_use)));
        assertEquals("Reserva Família", text(R.id.listReserve1Button));
        assertEquals(activity.getString(R.string.list_reserve2_empty), text(R.id.listReserve2Button));
        assertFalse(activity.findViewById(R.id.listReserve2Button).isEnabled());
        // The current-list detail is set asynchronously, hence the wait.
        TestSupport.waitFor(() -> activity.getString(R.string.master_list_unavailable).equals(text(R.id.currentListDetail)));

        // A switch is reported by toast. On success the source becomes reserve1 and the top badge
        // shows the received-source label.
        activity.findViewById(R.id.listReserve1Button).performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.list_switch_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("reserve1", PlaylistManager.current(activity).source);
        assertEquals(activity.getString(R.string.source_received), text(R.id.topListBadge));

        activity.findViewById(R.id.menuLists).performClick();
        // Switching back to the primary list restores the own source.
        activity.findViewById(R.id.listPrimaryButton).performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.list_switch_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("own", PlaylistManager.current(activity).source);

        // With the panel stopped, the reserve switch fails, and the own list stays active and
        // marked in use.
        panel.stop();
        activity.findViewById(R.id.menuLists).performClick();
        activity.findViewById(R.id.listReserve1Button).performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.list_switch_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("own", PlaylistManager.current(activity).source);
        assertTrue(text(R.id.listPrimaryButton).endsWith(activity.getString(R.string.list_in_use)));
    }

    /**
     * Restore is refused with the unavailable toast because this licence has no managed list.
     * Removal asks with the own-list message, and confirming deletes the own list and brings back
     * the access screen.
     */
    @Test public void removingTheListAsksThenReturnsToTheAccessScreen() {
        start();
        activity.findViewById(R.id.menuLists).performClick();
        activity.findViewById(R.id.restoreSubscriptionButton).performClick();
        assertEquals(activity.getString(R.string.subscription_restore_unavailable), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.removeCurrentListButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.remove_own_confirm), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> activity.findViewById(R.id.accessScreen).getVisibility() == View.VISIBLE);
        assertFalse(Prefs.hasOwnList(activity));
    }

    /**
     * The plan line formats the saved license_label, and the source line shows the own-list label.
     * The tagged entry opens SettingsActivity, and the catalog refresh shows the success toast
     * while the panel is up.
     */
    @Test public void settingsPanelShowsThePlanAndOpensTheSettings() {
        start();
        activity.findViewById(R.id.menuSettings).performClick();
        assertEquals(activity.getString(R.string.plan_format, Prefs.s(activity, "license_label")), text(R.id.settingsPlan));
        assertEquals(activity.getString(R.string.source_own), text(R.id.settingsSource));
        activity.findViewById(R.id.root).findViewWithTag("open_settings").performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.refreshCatalogButton).performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.playlist_refresh_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
