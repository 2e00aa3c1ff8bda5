/*
 * Decides which playlist credentials are used. The choices are a managed list delivered with the
 * license, a user-entered own list and two reserve lists, all stored as strings through Prefs. The
 * key active_source names the chosen source, and current reads that source's dns, user and pass
 * keys. applyLicense copies license results in, clears the choice when the chosen list becomes
 * unusable, and may select the managed list by itself. A manual-selection flag and a
 * removed-version marker stop it from reselecting a dropped list. New credentials for an active
 * reserve wait in pending keys until select promotes them.
 */
package site.priridor.pipocaplay;

import android.content.Context;

public final class PlaylistManager {
    /**
     * When true, applyLicense won't auto-select the managed list. Removal and invalidation set it;
     * saveOwn, restoreManaged and select clear it.
     */
    private static final String MANUAL_SELECTION_REQUIRED = "playlist_manual_selection_required";

    private PlaylistManager() {}

    /**
     * Stores the own list, makes it active at once and lifts the manual-selection requirement.
     */
    public static void saveOwn(Context ctx, String dns, String user, String pass) {
        Prefs.put(ctx, "own_dns", dns);
        Prefs.put(ctx, "own_user", user);
        Prefs.put(ctx, "own_pass", pass);
        Prefs.put(ctx, "active_source", "own");
        Prefs.putBool(ctx, MANUAL_SELECTION_REQUIRED, false);
    }

    /**
     * The choice is cleared only if it pointed at own, so other selections are untouched.
     */
    public static void clearOwn(Context ctx) {
        Prefs.remove(ctx, "own_dns", "own_user", "own_pass");
        String active = Prefs.s(ctx, "active_source");
        if ("own".equals(active)) Prefs.remove(ctx, "active_source");
    }

    /**
     * Order matters: reserves are written first so the validity check reads their new values.
     * Next, the managed choice is dropped if the license splits list validity and disallows the
     * list. Only then are managed credentials stored and auto-selection considered.
     */
    public static void applyLicense(Context ctx, LicenseState s) {
        Prefs.put(ctx, "license_plan", s.plan);
        Prefs.put(ctx, "license_status", s.status);
        Prefs.put(ctx, "license_label", s.shortLabel());
        Prefs.put(ctx, "license_activation_version", s.activationVersion);
        Prefs.putBool(ctx, "license_allowed", s.allowed);
        // Reserves change only when the license carried them; otherwise the stored reserves stay
        // as they are.
        if (s.hasReservePayload) {
            applyReserve(ctx, 1, s.reserve1Name, s.reserve1Dns, s.reserve1User, s.reserve1Pass);
            applyReserve(ctx, 2, s.reserve2Name, s.reserve2Dns, s.reserve2User, s.reserve2Pass);
            // If the active reserve no longer gives a valid playlist after the update, the choice
            // is cleared and the user must pick again.
            if (("reserve1".equals(Prefs.s(ctx, "active_source")) && !reserve(ctx, 1).valid())
                    || ("reserve2".equals(Prefs.s(ctx, "active_source")) && !reserve(ctx, 2).valid())) {
                Prefs.remove(ctx, "active_source");
                Prefs.putBool(ctx, MANUAL_SELECTION_REQUIRED, true);
            }
        }
        if (s.separateValidity && !s.listAllowed && "managed".equals(Prefs.s(ctx, "active_source"))) {
            Prefs.remove(ctx, "active_source");
            Prefs.putBool(ctx, MANUAL_SELECTION_REQUIRED, true);
        }

        // Managed credentials are stored only if the license has a list and, under split validity,
        // allows it; otherwise the old stored values remain.
        if (s.hasManagedList() && (!s.separateValidity || s.listAllowed)) {
            Prefs.put(ctx, "managed_dns", s.managedDns);
            Prefs.put(ctx, "managed_user", s.managedUser);
            Prefs.put(ctx, "managed_pass", s.managedPass);
            String seen = Prefs.s(ctx, "managed_seen_activation_version");
            // Only non-empty versions are recorded, so an empty version keeps the last one seen.
            if (!s.activationVersion.isEmpty() && !s.activationVersion.equals(seen)) {
                Prefs.put(ctx, "managed_seen_activation_version", s.activationVersion);
            }
            // Auto-selects managed only if nothing is active, there is no complete own list, no
            // manual choice is required and the managed list was never removed. For example, a
            // first activation on empty preferences selects managed.
            if (Prefs.s(ctx, "active_source").isEmpty() && !Prefs.hasOwnList(ctx)
                    && !Prefs.b(ctx, MANUAL_SELECTION_REQUIRED)
                    && Prefs.s(ctx, "managed_removed_version").isEmpty()) {
                Prefs.put(ctx, "active_source", "managed");
            }
        }
    }

    /**
     * Does nothing unless a known source is active. For managed, the activation version (from s,
     * or the stored one when s is null) goes into managed_removed_version so applyLicense won't
     * reselect it; an empty version records nothing. An own list is deleted outright, while
     * reserves are only deselected.
     */
    public static void removeActive(Context ctx, LicenseState s) {
        String source = Prefs.s(ctx, "active_source");
        if (!"managed".equals(source) && !"own".equals(source)
                && !"reserve1".equals(source) && !"reserve2".equals(source)) return;
        Prefs.putBool(ctx, MANUAL_SELECTION_REQUIRED, true);
        if ("managed".equals(source)) {
            String version = s == null ? Prefs.s(ctx, "license_activation_version") : s.activationVersion;
            if (!version.isEmpty()) Prefs.put(ctx, "managed_removed_version", version);
            Prefs.remove(ctx, "active_source");
        } else if ("own".equals(source)) {
            clearOwn(ctx);
        } else if ("reserve1".equals(source) || "reserve2".equals(source)) {
            Prefs.remove(ctx, "active_source");
        }
    }

    /**
     * True if the license permits the managed list, complete managed credentials are stored and
     * managed is not already active.
     */
    public static boolean canRestoreManaged(Context ctx, LicenseState s) {
        if (s == null || !s.canUseManagedList() || !Prefs.hasManagedList(ctx)) return false;
        return !"managed".equals(current(ctx).source);
    }

    /**
     * Same checks as canRestoreManaged, but it also succeeds when managed is already active.
     * Clearing the removed marker lets later license updates auto-select again.
     */
    public static boolean restoreManaged(Context ctx, LicenseState s) {
        if (s == null || !s.canUseManagedList() || !Prefs.hasManagedList(ctx)) return false;
        Prefs.remove(ctx, "managed_removed_version");
        Prefs.put(ctx, "active_source", "managed");
        Prefs.putBool(ctx, MANUAL_SELECTION_REQUIRED, false);
        return true;
    }

    /**
     * For reserves this reads the committed keys, never the pending ones, so an active reserve
     * keeps its old credentials until select. An empty or unknown source leaves the credential
     * fields as ActivePlaylist sets them.
     */
    public static ActivePlaylist current(Context ctx) {
        ActivePlaylist p = new ActivePlaylist();
        p.source = Prefs.s(ctx, "active_source");
        if ("managed".equals(p.source)) {
            p.dns = Prefs.s(ctx, "managed_dns");
            p.user = Prefs.s(ctx, "managed_user");
            p.pass = Prefs.s(ctx, "managed_pass");
        } else if ("own".equals(p.source)) {
            p.dns = Prefs.s(ctx, "own_dns");
            p.user = Prefs.s(ctx, "own_user");
            p.pass = Prefs.s(ctx, "own_pass");
        } else if ("reserve1".equals(p.source) || "reserve2".equals(p.source)) {
            int index = "reserve1".equals(p.source) ? 1 : 2;
            p.dns = Prefs.s(ctx, "reserve" + index + "_dns");
            p.user = Prefs.s(ctx, "reserve" + index + "_user");
            p.pass = Prefs.s(ctx, "reserve" + index + "_pass");
        }
        return p;
    }

    /**
     * An index other than 1 or 2 gives a playlist with no source set.
     */
    public static ActivePlaylist reserve(Context ctx, int index) {
        ActivePlaylist playlist = new ActivePlaylist();
        if (index != 1 && index != 2) return playlist;
        playlist.source = "reserve" + index;
        // A non-empty pending dns switches every key to the pending set. For example, reserve2
        // with reserve2_pending_dns set reads reserve2_pending_dns, reserve2_pending_user and
        // reserve2_pending_pass.
        String prefix = playlist.source + (Prefs.s(ctx, playlist.source + "_pending_dns").isEmpty() ? "" : "_pending");
        playlist.dns = Prefs.s(ctx, prefix + "_dns");
        playlist.user = Prefs.s(ctx, prefix + "_user");
        playlist.pass = Prefs.s(ctx, prefix + "_pass");
        return playlist;
    }

    /**
     * The name is always overwritten. New credentials go to pending only if this reserve is
     * active, it already had a dns, all three new values are non-empty and at least one differs.
     * Otherwise they replace the committed values directly, even when empty, and any pending set
     * is dropped.
     */
    private static void applyReserve(Context ctx, int index, String name, String dns, String user, String pass) {
        String key = "reserve" + index;
        String currentDns = Prefs.s(ctx, key + "_dns");
        String currentUser = Prefs.s(ctx, key + "_user");
        String currentPass = Prefs.s(ctx, key + "_pass");
        boolean changed = !currentDns.equals(dns) || !currentUser.equals(user) || !currentPass.equals(pass);
        Prefs.put(ctx, key + "_name", name);
        if (key.equals(Prefs.s(ctx, "active_source"))
                && !currentDns.isEmpty() && !dns.isEmpty() && !user.isEmpty() && !pass.isEmpty() && changed) {
            // Active reserve changed: keep the new credentials pending until it is selected again.
            Prefs.put(ctx, key + "_pending_dns", dns);
            Prefs.put(ctx, key + "_pending_user", user);
            Prefs.put(ctx, key + "_pending_pass", pass);
        } else {
            Prefs.put(ctx, key + "_dns", dns);
            Prefs.put(ctx, key + "_user", user);
            Prefs.put(ctx, key + "_pass", pass);
            Prefs.remove(ctx, key + "_pending_dns", key + "_pending_user", key + "_pending_pass");
        }
    }

    public static ActivePlaylist managed(Context ctx) {
        ActivePlaylist p = new ActivePlaylist();
        p.source = "managed";
        p.dns = Prefs.s(ctx, "managed_dns");
        p.user = Prefs.s(ctx, "managed_user");
        p.pass = Prefs.s(ctx, "managed_pass");
        return p;
    }

    /**
     * Pending reserve credentials are promoted before activating, so current returns the new
     * values afterwards. The source name isn't checked; an unknown name becomes active, and
     * current returns no stored credentials for it.
     */
    public static void select(Context ctx, String source) {
        if ("reserve1".equals(source) || "reserve2".equals(source)) {
            String pending = Prefs.s(ctx, source + "_pending_dns");
            if (!pending.isEmpty()) {
                Prefs.put(ctx, source + "_dns", pending);
                Prefs.put(ctx, source + "_user", Prefs.s(ctx, source + "_pending_user"));
                Prefs.put(ctx, source + "_pass", Prefs.s(ctx, source + "_pending_pass"));
                Prefs.remove(ctx, source + "_pending_dns", source + "_pending_user", source + "_pending_pass");
            }
        }
        Prefs.put(ctx, "active_source", source);
        Prefs.putBool(ctx, MANUAL_SELECTION_REQUIRED, false);
        // Choosing managed again clears the removed marker, so applyLicense may auto-select it
        // later.
        if ("managed".equals(source)) {
            Prefs.remove(ctx, "managed_removed_version");
        }
    }
}
