/*
 * Exercises which playlist PlaylistManager makes active as licences are applied, own lists are
 * saved, lists are removed and restored, and reserve slots change. Licences come from
 * single-quoted JSON through LicenseStateTest.lic. managed() gives an allowed monthly plan with a
 * managed list and activation version v1, and reserve1() appends a slot-1 reserve with fixed
 * credentials. The result is read through active(), where an empty string means nothing is
 * selected.
 */
package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static site.priridor.pipocaplay.LicenseStateTest.lic;
import static site.priridor.pipocaplay.TestSupport.app;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which list is active after saving, licence checks, removal, restore and reserve changes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Context c = app();

    private static LicenseState managed(String extra) {
        return lic("{'liberado':true,'statusLicenca':'ativo','plano':'app_lista_mensal','restanteSegundos':90061,"
                + "'licencaAtualizadaEm':'v1','lista':{'dns':'http://m','usuario':'mu','senha':'mp'}" + extra + "}");
    }

    private static String reserve1(String name, String dns) {
        return ",'listasReserva':[{'slot':1,'nome':'" + name + "','dns':'" + dns + "','usuario':'u','senha':'p'}]";
    }

    /**
     * With all four fields empty, join gives three spaces, and trim turns that into the empty
     * string the tests compare against.
     */
    private String active() {
        ActivePlaylist p = PlaylistManager.current(c);
        return String.join(" ", p.source, p.dns, p.user, p.pass).trim();
    }

    private void apply(LicenseState s) {
        PlaylistManager.applyLicense(c, s);
    }

    @Test
    public void applyLicenseSavesItAndSelectsManagedOnlyWhenNothingElseCounts() {
        LicenseState s = managed("");
        apply(s);
        // 90061 seconds is 86400 + 3600 + 61, shown as 1d 1h with the leftover minute and second
        // dropped.
        assertEquals("app_lista_mensal|ativo|App + Lista • 1d 1h restantes|v1|true", String.join("|", Prefs.s(c, "license_plan"),
                Prefs.s(c, "license_status"), Prefs.s(c, "license_label"), Prefs.s(c, "license_activation_version"))
                + "|" + Prefs.b(c, "license_allowed"));
        assertEquals("managed http://m mu mp", active());

        // A saved own list stays active when the same licence is applied again.
        PlaylistManager.saveOwn(c, "http://own", "ou", "op");
        apply(s);
        assertEquals("own http://own ou op", active());
        Prefs.remove(c, "active_source"); // an own list exists
        // Re-applying now selects nothing rather than falling back to managed.
        apply(s);
        assertEquals("", active());

        PlaylistManager.select(c, "own"); // removing own deletes it and leaves only the manual flag
        PlaylistManager.removeActive(c, s);
        assertFalse(Prefs.hasOwnList(c));
        // The flag left by removal still blocks managed auto-selection.
        apply(s);
        assertEquals("", active());

        Prefs.get(c).edit().clear().commit(); // only the removal marker
        Prefs.put(c, "managed_removed_version", "v0");
        // Even a marker for v0, different from the licence's v1, keeps managed off.
        apply(s);
        assertEquals("", active());
    }

    @Test
    public void removedManagedStaysOffUntilRestored() {
        LicenseState s = managed("");
        apply(s);
        // Removing with a null licence records the saved activation version v1 as removed, so
        // re-applying the same licence selects nothing.
        PlaylistManager.removeActive(c, null); // uses the saved activation version
        assertEquals("v1", Prefs.s(c, "managed_removed_version"));
        apply(s);
        assertEquals("", active());

        LicenseState appOnly = lic("{'liberado':true,'plano':'app_anual'}");
        // Restore is refused for a licence without a managed list. It succeeds for the original
        // licence, clears the marker, and is no longer offered once managed is active.
        assertFalse(PlaylistManager.canRestoreManaged(c, appOnly) || PlaylistManager.restoreManaged(c, appOnly));
        assertEquals("", active());
        assertTrue(PlaylistManager.canRestoreManaged(c, s));
        assertTrue(PlaylistManager.restoreManaged(c, s));
        assertEquals("managed http://m mu mp", active());
        assertEquals("", Prefs.s(c, "managed_removed_version"));
        assertFalse(PlaylistManager.canRestoreManaged(c, s)); // already active
    }

    @Test
    public void activeReserveKeepsItsCredentialsUntilSelectedAndIsDroppedWhenInvalid() {
        apply(managed(reserve1("R1", "http://r1a")));
        PlaylistManager.select(c, "reserve1");
        assertEquals("reserve1 http://r1a u p", active());

        apply(managed(reserve1("R1 novo", "http://r1b")));
        assertEquals("reserve1 http://r1a u p", active());
        assertEquals("http://r1b R1 novo", PlaylistManager.reserve(c, 1).dns + " " + Prefs.s(c, "reserve1_name"));
        PlaylistManager.select(c, "reserve1");
        assertEquals("reserve1 http://r1b u p", active());
        assertEquals("", Prefs.s(c, "reserve1_pending_dns"));

        // An empty reserve array drops the active reserve.
        apply(managed(",'listasReserva':[]"));
        assertEquals("", active()); // and the managed list is not auto-selected
    }

    @Test
    public void separateValidityWithoutListDropsActiveManaged() {
        apply(managed(""));
        apply(lic("{'liberado':true,'validadesSeparadas':true,'lista':{'dns':'http://new','usuario':'nu','senha':'np'}}"));
        assertEquals("", active());
        assertEquals("http://m", PlaylistManager.managed(c).dns);
        // Re-applying the first licence does not bring the managed list back.
        apply(managed(""));
        assertEquals("", active());
    }
}
