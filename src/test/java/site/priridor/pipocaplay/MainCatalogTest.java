/*
 * Drives MainActivity under Robolectric in a landscape 780x360dp setup against a local Xtream
 * panel. It checks home rows, category browsing, search, favourites, the details overlay, live
 * playback and playlist refresh. Setup starts a fresh panel, saves an allowed licence and an own
 * list that points at it, launches the activity and waits until the series row holds two items, so
 * every test begins with the catalog loaded. The small helpers read adapter counts, visible cards,
 * titles and the next started Intent. Teardown destroys the activity and stops the panel unless a
 * test has already stopped it.
 */
package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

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

/** The app screen's catalog (jobs 6 to 11 and 15) on the panel stand-in, behind the licence. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land")
public class MainCatalogTest {
    /**
     * The running panel; tests that stop it partway set this to null so close() does not stop it a
     * second time.
     */
    private XtreamPanel panel;
    /**
     * Kept so teardown, and the cache test that relaunches, can drive the activity through pause,
     * stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The licence and own list are saved before start() so the activity opens on the app screen
     * with that list. Waiting for two series items ensures the home rows are filled before any
     * test reads them.
     */
    @Before public void openTheAppBehindTheLicence() throws Exception {
        StandIns.stop();
        panel = TestSupport.panel();
        TestSupport.savedAllowedLicence();
        PlaylistManager.saveOwn(TestSupport.app(), panel.baseUrl(), "demo", "demo123");
        activity = start();
        TestSupport.waitFor(() -> count(R.id.homeSeries) == 2);
    }

    @After public void close() {
        // The controller is always set by setup, so this runs for every test, while the panel may
        // already be null.
        controller.pause().stop().destroy();
        if (panel != null) panel.stop();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Returns 0 while the RecyclerView has no adapter yet, so waitFor conditions can poll before
     * loading ends instead of throwing.
     */
    private int count(int list) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(list)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /**
     * The index is a child-view index, which matches the adapter position only while the list is
     * scrolled to its start.
     */
    private View card(int list, int index) {
        return ((RecyclerView) activity.findViewById(list)).getChildAt(index);
    }

    private String title(int list, int index) {
        return ((TextView) card(list, index).findViewById(R.id.mediaTitle)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each call consumes the next recorded start, so call it once per expected launch.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * With the panel serving, the live and movie rows hold four items each. After the panel is
     * stopped and the activity is rebuilt, the movie row still shows four, which can only come
     * from data stored during the first start.
     */
    @Test public void homeRowsComeFromThePanelAndFromTheCacheOnTheNextStart() {
        assertEquals(4, count(R.id.homeLive));
        assertEquals(4, count(R.id.homeMovies));
        assertEquals("Resgate no Porto", title(R.id.homeMovies, 0));
        assertEquals("Faróis do Sul", title(R.id.homeSeries, 0));
        // Ends the first activity and stops the panel; nulling the field keeps close() from
        // stopping it again.
        controller.pause().stop().destroy();
        panel.stop();
        panel = null;
        activity = start();
        // Waits for the app screen rather than a row count, because no panel fetch can succeed
        // now.
        TestSupport.waitFor(() -> activity.findViewById(R.id.appScreen).getVisibility() == View.VISIBLE);
        assertEquals(4, count(R.id.homeMovies));
    }

    /**
     * Two movie categories with two items each. Clicking the second category swaps the grid and
     * the subtitle, and the live menu then reuses the same grid for channels.
     */
    @Test public void browseListsCategoriesAndTheirItems() {
        activity.findViewById(R.id.menuMovies).performClick();
        TestSupport.waitFor(() -> count(R.id.categoryList) == 2 && count(R.id.contentGrid) == 2);
        assertEquals("Resgate no Porto", title(R.id.contentGrid, 0));
        ((RecyclerView) activity.findViewById(R.id.categoryList)).getChildAt(1).performClick();
        // Waits on the title as well as the count, since the count is already 2 before the grid
        // switches categories.
        TestSupport.waitFor(() -> count(R.id.contentGrid) == 2 && "Casamento Trocado".equals(title(R.id.contentGrid, 0)));
        assertTrue(text(R.id.pageSubtitle).startsWith("Comédia"));
        activity.findViewById(R.id.menuLive).performClick();
        TestSupport.waitFor(() -> count(R.id.contentGrid) == 2 && "Canal Notícias 24h".equals(title(R.id.contentGrid, 0)));
    }

    /**
     * "f" has one character, so the status shows the minimum-length message. "FUGA" in capitals
     * still finds "Fuga na Serra", and the status is formatted with count 1 and the query as
     * typed.
     */
    @Test public void searchNeedsTwoCharactersAndMatchesWithoutCase() {
        activity.findViewById(R.id.menuSearch).performClick();
        EditText input = activity.findViewById(R.id.searchInput);
        input.setText("f");
        activity.findViewById(R.id.searchButton).performClick();
        assertEquals(activity.getString(R.string.search_min_chars), text(R.id.searchStatus));
        input.setText("FUGA");
        activity.findViewById(R.id.searchButton).performClick();
        TestSupport.waitFor(() -> count(R.id.searchGrid) == 1);
        assertEquals("Fuga na Serra", title(R.id.searchGrid, 0));
        assertEquals(activity.getString(R.string.search_results, 1, "FUGA"), text(R.id.searchStatus));
    }

    /**
     * Hearting the first live card on home puts one item in favourites. Clicking it plays stream
     * 101 with two URLs, .ts before .m3u8, built from the base URL, user demo and password
     * demo123.
     */
    @Test public void heartOnACardFillsTheFavourites() {
        activity.findViewById(R.id.menuFavorites).performClick();
        assertEquals(activity.getString(R.string.favorite_empty), text(R.id.pageSubtitle));
        activity.findViewById(R.id.menuHome).performClick();
        card(R.id.homeLive, 0).findViewById(R.id.mediaFavorite).performClick();
        activity.findViewById(R.id.menuFavorites).performClick();
        assertEquals(1, count(R.id.contentGrid));
        card(R.id.contentGrid, 0).performClick();
        Intent play = started();
        assertEquals(Arrays.asList(panel.baseUrl() + "/live/demo/demo123/101.ts", panel.baseUrl() + "/live/demo/demo123/101.m3u8"),
                play.getStringArrayListExtra("urls"));
        card(R.id.contentGrid, 0).findViewById(R.id.mediaFavorite).performClick();
        // No wait is needed: un-hearting empties the favourites grid at once.
        assertEquals(0, count(R.id.contentGrid));
    }

    @Test public void detailsShowTheMovieAndPlayIt() {
        card(R.id.homeMovies, 0).performClick();
        assertTrue(activity.findViewById(R.id.detailOverlay).getVisibility() == View.VISIBLE);
        // The meta line fills asynchronously, so the year is awaited before genre and rating are
        // checked.
        TestSupport.waitFor(() -> text(R.id.detailMeta).contains("2021"));
        assertTrue(text(R.id.detailMeta).contains("Ação") && text(R.id.detailMeta).contains("7.4"));
        assertEquals("Uma equipe de resgate enfrenta uma tempestade no porto.", text(R.id.detailSynopsis));
        activity.findViewById(R.id.detailFavoriteButton).performClick();
        assertEquals(activity.getString(R.string.remove_favorite), text(R.id.detailFavoriteButton));
        // The home card's heart also turns filled, so the favourite state set in the overlay shows
        // on the row.
        assertEquals("♥", ((TextView) card(R.id.homeMovies, 0).findViewById(R.id.mediaFavorite)).getText().toString());
        activity.findViewById(R.id.detailPlayButton).performClick();
        Intent play = started();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // A movie gets a single .mp4 URL, and the continue extras tie playback to kind movie, id
        // 201 and the current playlist signature.
        assertEquals(Arrays.asList(panel.baseUrl() + "/movie/demo/demo123/201.mp4"), play.getStringArrayListExtra("urls"));
        assertEquals("movie", play.getStringExtra("continue_kind"));
        assertEquals("201", play.getStringExtra("continue_content_id"));
        assertEquals(PlaylistManager.current(activity).signature(), play.getStringExtra("playlist_signature"));
        // Back closes the overlay, setting it to GONE, instead of leaving the activity.
        activity.onBackPressed();
        assertTrue(activity.findViewById(R.id.detailOverlay).getVisibility() == View.GONE);

        // For a series, the play button opens SeriesActivity with id 301 and the series name
        // instead of the player.
        card(R.id.homeSeries, 0).performClick();
        TestSupport.waitFor(() -> text(R.id.detailSynopsis).startsWith("A vida"));
        activity.findViewById(R.id.detailPlayButton).performClick();
        Intent series = started();
        assertEquals(SeriesActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("301", series.getStringExtra("series_id"));
        assertEquals("Faróis do Sul", series.getStringExtra("series_name"));
    }

    /**
     * A live card skips the details overlay and starts the player at once, with the live flag and
     * two URLs.
     */
    @Test public void liveCardPlaysAtOnce() {
        card(R.id.homeLive, 0).performClick();
        Intent play = started();
        assertTrue(play.getBooleanExtra("live", false));
        assertEquals(2, play.getStringArrayListExtra("urls").size());
        assertTrue(activity.findViewById(R.id.detailOverlay).getVisibility() != View.VISIBLE);
    }

    /**
     * A successful refresh shows the success toast and leaves two movie categories in CacheStore.
     * Once the panel is stopped, the same button shows the failure toast even though cached data
     * exists.
     */
    @Test public void refreshReloadsTheListStrictlyAndTellsTheOutcome() {
        activity.findViewById(R.id.refreshPlaylistButton).performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.playlist_refresh_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, CacheStore.loadCategories(activity, PlaylistManager.current(activity)).movies.size());
        panel.stop();
        // Nulled so close() does not stop the panel again.
        panel = null;
        activity.findViewById(R.id.refreshPlaylistButton).performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.playlist_refresh_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
