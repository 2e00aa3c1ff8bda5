/*
 * Checks PlaylistRefreshPolicy.resolve, which takes the stored active playlist and a refreshed
 * licence and returns a new ActivePlaylist, or null when nothing may be used. A managed playlist
 * takes its credentials from the licence's lista. Own and reserve playlists keep their own, and
 * every non-null result here needs liberado in the licence.
 */
package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static site.priridor.pipocaplay.LicenseStateTest.lic;
import static site.priridor.pipocaplay.PlaylistRefreshPolicy.resolve;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After a licence refresh, which playlist may still be used. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRefreshPolicyTest {
    private static final String LIST = "'lista':{'dns':'http://new','usuario':'nu','senha':'np'}";

    static ActivePlaylist playlist(String source, String dns, String user, String pass) {
        ActivePlaylist p = new ActivePlaylist();
        p.source = source;
        p.dns = dns;
        p.user = user;
        p.pass = pass;
        return p;
    }

    private static String text(ActivePlaylist p) {
        return String.join(" ", p.source, p.dns, p.user, p.pass);
    }

    @Test
    public void managedTakesTheLicenceCredentials() {
        ActivePlaylist stored = playlist("managed", "http://old", "ou", "op");
        ActivePlaylist r = resolve(stored, lic("{'liberado':true," + LIST + "}"));
        assertNotSame(stored, r);
        assertEquals("managed http://new nu np", text(r));
        assertEquals("managed http://old ou op", text(stored));
        assertNull(resolve(stored, lic("{" + LIST + "}")));
        assertNull(resolve(stored, lic("{'liberado':true}")));
        assertNull(resolve(null, lic("{'liberado':true}")));
        assertNull(resolve(stored, null));
    }

    @Test
    public void ownAndReservesAreKeptAsGivenWhenValid() {
        // Each of own, reserve1 and reserve2 is copied unchanged when valid and rejected when its
        // password is empty. A licence without liberado, or an unknown source such as xtream, also
        // gives null.
        LicenseState ok = lic("{'liberado':true," + LIST + "}");
        for (String source : new String[] {"own", "reserve1", "reserve2"}) {
            ActivePlaylist given = playlist(source, "http://o", "u", "p");
            ActivePlaylist r = resolve(given, ok);
            assertNotSame(given, r);
            assertEquals(source + " http://o u p", text(r));
            assertNull(source, resolve(playlist(source, "http://o", "u", ""), ok));
        }
        assertNull(resolve(playlist("own", "http://o", "u", "p"), lic("{" + LIST + "}")));
        assertNull(resolve(playlist("xtream", "http://o", "u", "p"), ok));
    }
}
