/*
 * Drives the series screen and the player through Robolectric against a local panel server, with a
 * licence already saved and the demo account saved as the playlist. Each test builds its
 * activities through the helpers, which record every controller in a shared list so the teardown
 * can close them. The helpers chain as series screen, then an episode click, then the intent it
 * starts, then a player that waits until ExoPlayer is ready. Playback time is moved only by idling
 * the main looper, so every position, countdown and end of episode here follows the looper clock
 * rather than real time.
 */
package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import site.priridor.standins.StandIns;
import site.priridor.standins.XtreamPanel;

/** Series and player end to end on the panel stand-in (jobs 11 to 13), behind the saved licence. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class SeriesPlayerTest {
    /**
     * Panel server started fresh for each test; its base URL prefixes every stream and image URL
     * the assertions compare.
     */
    private XtreamPanel panel;
    private String base;
    /**
     * Every activity the helpers build, in build order; tests use this order to reach a controller
     * by index, and the teardown closes them all.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /**
     * Stops any servers left by an earlier test before starting this test's own panel, then saves
     * the licence and the demo playlist that both activities read.
     */
    @Before public void behindTheLicence() throws Exception {
        StandIns.stop();
        panel = TestSupport.panel();
        base = panel.baseUrl();
        TestSupport.savedAllowedLicence();
        PlaylistManager.saveOwn(TestSupport.app(), base, "demo", "demo123");
    }

    /**
     * Pauses, stops and destroys every recorded activity before the panel is stopped.
     */
    @After public void close() {
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        panel.stop();
    }

    // ---- helpers ----

    private Intent seriesIntent() {
        // Series 301 with its name, poster and synopsis, as the series screen expects to receive
        // them from the catalogue.
        return new Intent(TestSupport.app(), SeriesActivity.class).putExtra("series_id", "301")
                .putExtra("series_name", "Faróis do Sul").putExtra("series_image", base + "/images/series-lighthouse.png")
                .putExtra("series_synopsis", "A vida de uma família de faroleiros no litoral sul.");
    }

    /**
     * Runs the full lifecycle with setup() and blocks until the episode list has at least one row,
     * so callers can click rows at once.
     */
    private SeriesActivity series(Intent intent) {
        ActivityController<SeriesActivity> c = Robolectric.buildActivity(SeriesActivity.class, intent).setup();
        controllers.add(c);
        SeriesActivity activity = c.get();
        TestSupport.waitFor(() -> count(activity, R.id.episodeList) > 0);
        return activity;
    }

    /**
     * Clicks an episode row and returns the intent that click started, or null if nothing was
     * started.
     */
    private static Intent playEpisode(SeriesActivity activity, int position) {
        row(activity, R.id.episodeList, position).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns only once the player has reached STATE_READY, so position assertions start from a
     * loaded stream.
     */
    private PlayerActivity player(Intent intent) {
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        controllers.add(c);
        PlayerActivity activity = c.get();
        ready(activity);
        return activity;
    }

    /**
     * Opens series 301 and plays the first row, which is S01E01 (episode id 30101).
     */
    private PlayerActivity firstEpisode() {
        return player(playEpisode(series(seriesIntent()), 0));
    }

    /**
     * Movie 201 with one URL and the continue-watching extras, so the player runs without any
     * episode queue.
     */
    private Intent movieIntent() {
        return new Intent(TestSupport.app(), PlayerActivity.class)
                .putStringArrayListExtra("urls", new ArrayList<>(Arrays.asList(base + "/movie/demo/demo123/201.mp4")))
                .putExtra("title", "Resgate no Porto").putExtra("live", false)
                .putExtra("playlist_signature", PlaylistManager.current(TestSupport.app()).signature())
                .putExtra("continue_kind", "movie").putExtra("continue_content_id", "201").putExtra("continue_title", "Resgate no Porto");
    }

    /**
     * Row count comes from the adapter, so it counts rows that are not laid out yet.
     */
    private static int count(Activity activity, int list) {
        return ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount();
    }

    /**
     * Only works for rows the RecyclerView has bound; findViewHolderForAdapterPosition gives null
     * otherwise.
     */
    private static View row(Activity activity, int list, int position) {
        return ((RecyclerView) activity.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static ExoPlayer exo(PlayerActivity activity) {
        // Reads the player off the PlayerView, so it is null until the activity has attached one.
        return (ExoPlayer) ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    private static boolean isReady(PlayerActivity activity) {
        // Checks for null first, because the player may not be attached yet while the activity is
        // still starting.
        return exo(activity) != null && exo(activity).getPlaybackState() == Player.STATE_READY;
    }

    private static void ready(PlayerActivity activity) {
        TestSupport.waitFor(() -> isReady(activity));
    }

    private static String playing(PlayerActivity activity) {
        // URI of the item now loaded, which tests match by file name, for example "/30102.mp4".
        return exo(activity).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /** Moves the looper clock, which the stand-in player's position follows. */
    private static void play(long ms) {
        // Idling for the given time runs every task posted on the main looper within that time,
        // including the position updates and countdown ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Like TestSupport.waitFor, but the clock moves too, for the player's delayed reconnects. */
    private static void waitWhileTimePasses(BooleanSupplier condition) throws InterruptedException {
        // Twenty-second real-time limit; each round moves the looper 50 ms and then sleeps 15 ms
        // so that background loading threads can make progress.
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            play(50);
            Thread.sleep(15);
        }
    }

    /** The looper clock also runs on through the controls' fade animation frames, a few hundred ms at most. */
    private static void assertNear(long expected, long actual) {
        // Allows from the expected value up to 399 ms beyond it; for example, after play(5_000)
        // from 1 000 ms any value from 6 000 to 6 399 passes.
        assertTrue("expected about " + expected + " but was " + actual, actual >= expected && actual < expected + 400L);
    }

    private static String signature() {
        return PlaylistManager.current(TestSupport.app()).signature();
    }

    // ---- SeriesActivity ----

    @Test public void seriesListsSeasonsAndEpisodesAndSwitchesSeason() {
        // The series has two seasons with five episodes in all; season 1 holds three of them and
        // season 2 two.
        SeriesActivity activity = series(seriesIntent());
        assertEquals("Faróis do Sul", text(activity, R.id.seriesTitle));
        assertEquals("A vida de uma família de faroleiros no litoral sul.", text(activity, R.id.seriesSynopsis));
        // Summary formatted with two seasons and five episodes.
        assertEquals(activity.getString(R.string.series_summary, 2, 5), text(activity, R.id.seriesStatus));
        assertEquals(2, count(activity, R.id.seasonList));
        assertEquals("T1", text(row(activity, R.id.seasonList, 0)));
        assertTrue(row(activity, R.id.seasonList, 0).isSelected());
        assertEquals(3, count(activity, R.id.episodeList));
        assertEquals("E1", text(row(activity, R.id.episodeList, 0).findViewById(R.id.episodeNumber)));
        assertEquals("Faróis do Sul - S01E01 - A Chegada", text(row(activity, R.id.episodeList, 0).findViewById(R.id.episodeTitle)));

        // Selecting season 2 moves the selection off season 1, swaps the episode list to two rows
        // and changes the status to the season summary.
        row(activity, R.id.seasonList, 1).performClick();
        assertTrue(row(activity, R.id.seasonList, 1).isSelected());
        assertFalse(row(activity, R.id.seasonList, 0).isSelected());
        assertEquals(2, count(activity, R.id.episodeList));
        assertEquals("Faróis do Sul - S02E02 - O Resgate", text(row(activity, R.id.episodeList, 1).findViewById(R.id.episodeTitle)));
        assertEquals(activity.getString(R.string.season_summary, 2, 2), text(activity, R.id.seriesStatus));
    }

    /**
     * The started intent carries just the clicked episode's URL, while the whole series goes into
     * a queue saved under an id.
     */
    @Test public void episodeOpensThePlayerWithTheWholeQueue() {
        SeriesActivity activity = series(seriesIntent());
        row(activity, R.id.seasonList, 1).performClick();
        Intent intent = playEpisode(activity, 1);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList(base + "/series/demo/demo123/30202.mp4"), intent.getStringArrayListExtra("urls"));
        // Flat index across seasons: S1 holds indexes 0 to 2, so S02E01 is 3 and S02E02 is 4.
        assertEquals(4, intent.getIntExtra("episode_index", -1));
        EpisodeQueue.Snapshot queue = EpisodeQueue.get(activity, intent.getLongExtra("episode_queue_id", -1L));
        assertEquals(Arrays.asList("30101", "30102", "30103", "30201", "30202"), queue.ids);
        assertEquals(Arrays.asList(1, 1, 1, 2, 2), queue.seasons);
        assertEquals(Arrays.asList(1, 2, 3, 1, 2), queue.numbers);
        assertEquals(base + "/series/demo/demo123/30103.mp4", queue.urls.get(2));
        assertEquals("Faróis do Sul • T2 E2 • Faróis do Sul - S02E02 - O Resgate", intent.getStringExtra("title"));
        assertEquals("series", intent.getStringExtra("continue_kind"));
        assertEquals("301", intent.getStringExtra("continue_content_id"));
        assertEquals(signature(), intent.getStringExtra("playlist_signature"));
    }

    @Test public void resumeExtrasOpenTheRightEpisodeAtThePosition() {
        // Resume extras point at S02E02, 20 seconds in; the screen should select season 2 and
        // start the player by itself.
        SeriesActivity activity = series(seriesIntent().putExtra("resume_from_continue", true)
                .putExtra("resume_episode_id", "30202").putExtra("resume_position_ms", 20_000L)
                .putExtra("resume_season", 2).putExtra("resume_episode", 2));
        assertTrue(row(activity, R.id.seasonList, 1).isSelected());
        assertEquals(2, count(activity, R.id.episodeList));
        // The player launch is posted with a delay, so the looper must run for a moment before the
        // intent appears.
        play(150);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(4, intent.getIntExtra("episode_index", -1));
        assertEquals(20_000L, intent.getLongExtra("resume_position_ms", 0L));
        PlayerActivity player = player(intent);
        assertTrue(playing(player).endsWith("/30202.mp4"));
        // Position starts near the resume point, within the fade allowance.
        assertNear(20_000L, exo(player).getCurrentPosition());
    }

    /**
     * Only create() is run, so the screen is destroyed while the episodes are still loading.
     */
    @Test public void leavingBeforeTheEpisodesArriveOpensNoPlayer() {
        ActivityController<SeriesActivity> c = Robolectric.buildActivity(SeriesActivity.class,
                seriesIntent().putExtra("resume_from_continue", true)).create();
        SeriesActivity activity = c.get();
        c.destroy();
        // The list still fills after destroy; the point is that the delayed auto-launch then
        // starts nothing.
        TestSupport.waitFor(() -> count(activity, R.id.episodeList) > 0);
        play(150);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    // ---- PlayerActivity ----

    @Test public void standInPlayerReachesReadyAndTheControlsMoveThePosition() {
        // Movie 201 runs 1:35 (95 000 ms) on this server, which the seek bar check below relies
        // on.
        PlayerActivity activity = player(movieIntent());
        ExoPlayer exo = exo(activity);
        assertEquals(activity.getString(R.string.player_playing), text(activity, R.id.playerState));
        long start = exo.getCurrentPosition();
        play(5_000);
        assertNear(start + 5_000L, exo.getCurrentPosition());

        activity.findViewById(R.id.playerPlayPause).performClick();
        assertFalse(exo.isPlaying());
        assertEquals(activity.getString(R.string.player_paused), text(activity, R.id.playerState));
        // While paused, moving the clock 3 s leaves the position exactly unchanged.
        long paused = exo.getCurrentPosition();
        play(3_000);
        assertEquals(paused, exo.getCurrentPosition());
        activity.findViewById(R.id.playerPlayPause).performClick();
        assertTrue(exo.isPlaying());

        long before = exo.getCurrentPosition();
        // Forward and rewind each jump by 10 seconds from the current position.
        activity.findViewById(R.id.playerForward).performClick();
        assertNear(before + 10_000L, exo.getCurrentPosition());
        before = exo.getCurrentPosition();
        activity.findViewById(R.id.playerRewind).performClick();
        assertNear(before - 10_000L, exo.getCurrentPosition());

        SeekBar bar = activity.findViewById(R.id.playerSeek);
        // Drives the listener directly, as a user drag would: start tracking, a user change to 5
        // 000, then stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 5_000, true);
        drag.onStopTrackingTouch(bar);
        // A progress of 5 000 lands on 47 500 ms, half of the 95 000 ms duration, and the position
        // is exact because no clock time has passed.
        assertEquals(47_500L, exo.getCurrentPosition());
        // Gives the on-screen time labels a chance to refresh, so they show 0:47 of 1:35.
        play(450);
        assertEquals("0:47", text(activity, R.id.playerCurrent));
        assertEquals("1:35", text(activity, R.id.playerDuration));
    }

    @Test public void failingFirstUrlFallsBackToTheNextCandidate() throws Exception {
        // Live channel 104 with two URLs tried in order: a .ts URL first, then an .m3u8 one.
        Intent intent = new Intent(TestSupport.app(), PlayerActivity.class)
                .putStringArrayListExtra("urls", new ArrayList<>(Arrays.asList(base + "/live/demo/demo123/104.ts", base + "/live/demo/demo123/104.m3u8")))
                .putExtra("title", "Arena Futebol").putExtra("live", true).putExtra("playlist_signature", signature());
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        controllers.add(c);
        PlayerActivity activity = c.get();
        // The switch to the next URL is done with a delay, so the clock must keep moving while
        // waiting.
        waitWhileTimePasses(() -> isReady(activity) && exo(activity).isPlaying());
        assertTrue(playing(activity).endsWith("/104.m3u8"));
        assertEquals(activity.getString(R.string.live_caps), text(activity, R.id.playerState));
    }

    @Test public void previousNextEpisodeAndNextSeasonFollowTheQueue() {
        PlayerActivity activity = firstEpisode();
        // At the first episode of the queue there is no previous episode, yet a next season
        // exists.
        assertFalse(activity.findViewById(R.id.playerPrevEpisode).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playerNextSeason).getVisibility());

        activity.findViewById(R.id.playerNextEpisode).performClick();
        ready(activity);
        assertTrue(playing(activity).endsWith("/30102.mp4"));
        assertEquals("Faróis do Sul • T1 E2 • Faróis do Sul - S01E02 - Neblina", text(activity, R.id.playerTitle));
        assertTrue(activity.findViewById(R.id.playerPrevEpisode).isEnabled());

        activity.findViewById(R.id.playerPrevEpisode).performClick();
        ready(activity);
        assertTrue(playing(activity).endsWith("/30101.mp4"));

        // Next season jumps to S02E01; as there is no third season its button is hidden, while
        // S02E02 keeps next episode enabled.
        activity.findViewById(R.id.playerNextSeason).performClick();
        ready(activity);
        assertTrue(playing(activity).endsWith("/30201.mp4"));
        assertTrue(text(activity, R.id.playerTitle).contains("T2 E1"));
        assertEquals(View.GONE, activity.findViewById(R.id.playerNextSeason).getVisibility());
        assertTrue(activity.findViewById(R.id.playerNextEpisode).isEnabled());
    }

    @Test public void nextEpisodeCardCountsDownAndPlaysTheNextEpisode() {
        // Each episode lasts 40 000 ms here.
        PlayerActivity activity = firstEpisode();
        View card = activity.findViewById(R.id.nextEpisodeCard);
        // At 30.5 s the next-episode card is showing and its countdown reads 7.
        play(30_500);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Faróis do Sul • T1 E2 • Faróis do Sul - S01E02 - Neblina", text(activity, R.id.nextEpisodeName));
        assertEquals(activity.getString(R.string.next_episode_countdown, 7), text(activity, R.id.nextEpisodeCountdown));
        // At 36.5 s the first episode is still loaded, yet the countdown has moved on.
        play(6_000);
        assertTrue(playing(activity).endsWith("/30101.mp4"));
        assertFalse(text(activity, R.id.nextEpisodeCountdown).equals(activity.getString(R.string.next_episode_countdown, 7)));
        // By 38 s the title has switched to T1 E2 and the card is hidden, before the 40 s end of
        // the first episode.
        play(1_500);
        assertTrue(text(activity, R.id.playerTitle).contains("T1 E2"));
        assertEquals(View.GONE, card.getVisibility());
        ready(activity);
        assertTrue(playing(activity).endsWith("/30102.mp4"));
    }

    @Test public void cancellingTheCardKeepsTheCurrentEpisode() {
        PlayerActivity activity = firstEpisode();
        play(30_500);
        activity.findViewById(R.id.nextEpisodeCardCancel).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.nextEpisodeCard).getVisibility());
        // Moves the clock to 40.5 s, past the 40 s duration, so playback ends on the same episode.
        play(10_000);
        assertEquals(Player.STATE_ENDED, exo(activity).getPlaybackState());
        assertEquals(View.GONE, activity.findViewById(R.id.nextEpisodeCard).getVisibility());
        assertTrue(playing(activity).endsWith("/30101.mp4"));
        assertEquals(activity.getString(R.string.player_end), text(activity, R.id.playerState));
    }

    /** With auto-next off the card only offers the episode (no countdown) and nothing switches by itself. */
    @Test public void autoNextOffNeverSwitchesByItself() {
        // Set before the player opens, so the activity reads it at start.
        Prefs.putBool(TestSupport.app(), "auto_next_episode", false);
        PlayerActivity activity = firstEpisode();
        play(30_500);
        assertEquals(activity.getString(R.string.next_episode_auto_off), text(activity, R.id.nextEpisodeCountdown));
        play(10_000);
        assertEquals(Player.STATE_ENDED, exo(activity).getPlaybackState());
        assertTrue(playing(activity).endsWith("/30101.mp4"));
        assertEquals(activity.getString(R.string.player_end), text(activity, R.id.playerState));
    }

    @Test public void miniWindowEntersPictureInPictureAndKeepsPlaying() {
        // Picture-in-picture must be reported as supported before the player opens, or the mini
        // window button would not be expected to be enabled.
        shadowOf(TestSupport.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        PlayerActivity activity = player(movieIntent());
        View mini = activity.findViewById(R.id.playerMiniWindow);
        assertTrue(mini.isEnabled());
        mini.performClick();
        assertTrue(activity.isInPictureInPictureMode());
        // Only the player was built, so it sits at index 0; pausing it while in picture-in-picture
        // must not stop playback.
        controllers.get(0).pause();
        assertTrue(exo(activity).isPlaying());
    }

    @Test public void progressIsSavedForContinueWatching() {
        PlayerActivity activity = firstEpisode();
        play(20_000);
        // Index 1 is the player, as the series screen was built first; pausing is what writes the
        // continue-watching record.
        controllers.get(1).pause();
        ContinueWatchingStore.Record saved = ContinueWatchingStore.list(activity, signature()).get(0);
        assertEquals("series", saved.kind);
        assertEquals("301", saved.contentId);
        assertEquals("Faróis do Sul", saved.title);
        assertEquals("30101", saved.episodeId);
        assertEquals(1, saved.season);
        assertEquals(1, saved.episode);
        assertNear(20_000L, saved.positionMs);
        // Duration is the full 40 000 ms of episode 30101.
        assertEquals(40_000L, saved.durationMs);

        controllers.get(1).resume();
        // Moving to the next episode replaces the series record rather than adding one, and starts
        // it at position 0.
        activity.findViewById(R.id.playerNextEpisode).performClick();
        List<ContinueWatchingStore.Record> list = ContinueWatchingStore.list(activity, signature());
        assertEquals(1, list.size());
        assertEquals("30102", list.get(0).episodeId);
        assertEquals(0L, list.get(0).positionMs);
    }
}
