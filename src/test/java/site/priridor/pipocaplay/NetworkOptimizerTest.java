/*
 * Checks how NetworkOptimizer stores its resolver mode and manual address in preferences and which
 * strings it accepts as IP literals. It also checks how it combines the configured mode, the
 * manual address and a saved per-host result into the mode used for a URL.
 */
package site.priridor.pipocaplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static site.priridor.pipocaplay.TestSupport.app;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Resolver mode settings and the mode a URL gets. Never calls optimize() or a client: no network. */
@RunWith(RobolectricTestRunner.class)
public class NetworkOptimizerTest {
    private final Context c = app();

    /**
     * An unknown saved mode such as turbo reads back as auto. A valid manual address is accepted.
     * An invalid one returns false and leaves both the stored address and the mode set just before
     * it, system, unchanged.
     */
    @Test
    public void manualDnsTakesOnlyIpLiteralsAndSwitchesToManual() {
        Prefs.put(c, "network_dns_mode", "turbo");
        assertEquals("auto", NetworkOptimizer.configuredMode(c));

        assertTrue(NetworkOptimizer.setManualDns(c, "127.0.0.1"));
        NetworkOptimizer.setConfiguredMode(c, "system");
        assertFalse(NetworkOptimizer.setManualDns(c, "256.0.0.1"));
        assertEquals("127.0.0.1", NetworkOptimizer.manualDns(c));
        assertEquals("system", NetworkOptimizer.configuredMode(c));
    }

    /**
     * Accepts dotted IPv4 and compressed IPv6. Rejects null, blank, an octet over 255, three
     * parts, a four-digit octet, letters and a non-hex IPv6 group.
     */
    @Test
    public void ipLiteralEdgeCases() {
        for (String yes : new String[] {"127.0.0.1", "::1"}) {
            assertTrue(yes, NetworkOptimizer.isIpLiteral(yes));
        }
        for (String no : new String[] {null, " ", "256.1.1.1", "1.2.3", "0001.1.1.1", "a.b.c.d", "g::1"}) {
            assertFalse(no, NetworkOptimizer.isIpLiteral(no));
        }
    }

    /**
     * Per-host results live under network_dns_best_ plus the hex String.hashCode of the
     * lower-cased host, which is why the mixed-case URL still finds quad9. IP hosts, unknown hosts
     * and unrecognised saved values give system.
     */
    @Test
    public void effectiveModeDependsOnHostAndSavedResult() {
        String best = "network_dns_best_" + Integer.toHexString("panel.example".hashCode());
        Prefs.put(c, best, "quad9");
        Prefs.put(c, "network_dns_best_" + Integer.toHexString("127.0.0.1".hashCode()), "quad9"); // ignored for an IP host
        assertEquals("system", NetworkOptimizer.effectiveModeForUrl(c, "http://127.0.0.1:8080"));
        assertEquals("quad9", NetworkOptimizer.effectiveModeForUrl(c, "https://Panel.Example:8080/"));
        assertEquals("system", NetworkOptimizer.effectiveModeForUrl(c, "http://other.example"));
        Prefs.put(c, best, "turbo");
        assertEquals("system", NetworkOptimizer.effectiveModeForUrl(c, "http://panel.example"));

        // Manual mode takes effect only when the stored manual value is an IP literal; a host name
        // falls back to system.
        Prefs.put(c, "network_dns_mode", "manual");
        Prefs.put(c, "network_dns_manual", "dns.example");
        assertEquals("system", NetworkOptimizer.effectiveModeForUrl(c, "http://panel.example"));
        Prefs.put(c, "network_dns_manual", "127.0.0.1");
        assertEquals("manual", NetworkOptimizer.effectiveModeForUrl(c, "http://panel.example"));
        // A configured provider applies even to an IP host.
        NetworkOptimizer.setConfiguredMode(c, "google");
        assertEquals("google", NetworkOptimizer.effectiveModeForUrl(c, "http://127.0.0.1:8080"));
    }
}
