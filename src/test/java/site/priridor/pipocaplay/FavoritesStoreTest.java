/*
 * Drives FavoritesStore through toggle, contains and list on one playlist made by
 * PlaylistRefreshPolicyTest.playlist, and checks the results with keys, which renders each listed
 * entry as "type:id" in list order. The second test also reads and rewrites the stored JSON under
 * "mobile_favorites_v1_" plus the playlist signature, so it breaks if that key or format changes.
 */
package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static site.priridor.pipocaplay.PlaylistRefreshPolicyTest.playlist;
import static site.priridor.pipocaplay.TestSupport.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favourites per playlist: toggling, order, the cap and what survives a read. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesStoreTest {
    private final Context c = app();
    private final ActivePlaylist a = playlist("own", "http://a", "u", "p");

    /**
     * The name is derived from type and id, so entry("7", "live") is named "live 7".
     */
    private static MediaEntry entry(String id, String type) {
        MediaEntry e = new MediaEntry();
        e.id = id;
        e.type = type;
        e.name = type + " " + id;
        return e;
    }

    private List<String> keys(ActivePlaylist p) {
        List<String> out = new ArrayList<>();
        for (MediaEntry e : FavoritesStore.list(c, p)) out.add(e.type + ":" + e.id);
        return out;
    }

    @Test
    public void toggleAddsNewestFirstAndRemovesPerPlaylist() {
        assertTrue(FavoritesStore.toggle(c, a, entry("1", "movie")));
        assertTrue(FavoritesStore.toggle(c, a, entry("1", "series")));
        assertEquals(List.of("series:1", "movie:1"), keys(a));
        assertTrue(FavoritesStore.contains(c, a, entry("1", "movie")));
        // A playlist that differs only in DNS lists nothing, so favourites are kept apart per
        // playlist.
        assertEquals(List.of(), keys(playlist("own", "http://b", "u", "p")));

        // Toggling an entry that is already a favourite removes it and returns false.
        assertFalse(FavoritesStore.toggle(c, a, entry("1", "movie")));
        assertEquals(List.of("series:1"), keys(a));

        // Same signature as a, but without a password: never written.
        String before = Prefs.get(c).getAll().toString();
        assertFalse(FavoritesStore.toggle(c, playlist("own", "http://a", "u", ""), entry("2", "live")));
        assertFalse(FavoritesStore.toggle(c, null, entry("2", "live")));
        // An empty id is refused too; the check below compares the whole preference dump, so any
        // write at all would fail it.
        assertFalse(FavoritesStore.toggle(c, a, entry("", "live")));
        assertEquals(before, Prefs.get(c).getAll().toString());
    }

    @Test
    public void capKeepsTheNewestAndReadDropsEntriesWithoutIdOrType() throws Exception {
        String key = "mobile_favorites_v1_" + a.signature();
        // This makes 121 toggles, ids 0 to 120. With a cap of 120, id 0 is dropped, leaving
        // movie:120 first and movie:1 last.
        for (int i = 0; i <= 120; i++) FavoritesStore.toggle(c, a, entry(String.valueOf(i), "movie"));
        assertEquals(120, new JSONArray(Prefs.s(c, key)).length());
        List<String> kept = keys(a);
        assertEquals(120, kept.size());
        assertEquals("movie:120", kept.get(0));
        assertEquals("movie:1", kept.get(119));

        // Of these four items, only the first has both an id and a type, so the empty id, the
        // missing type and the bare number 5 are all skipped.
        Prefs.put(c, key, "[{\"id\":\"7\",\"type\":\"live\",\"name\":\"N\"},{\"id\":\"\",\"type\":\"movie\"},{\"id\":\"8\"},5]");
        List<MediaEntry> read = FavoritesStore.list(c, a);
        assertEquals(1, read.size());
        assertEquals("7 live N", read.get(0).id + " " + read.get(0).type + " " + read.get(0).name);
    }
}
