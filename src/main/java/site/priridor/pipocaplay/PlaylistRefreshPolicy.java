package site.priridor.pipocaplay;

/** Re-checks a playlist against the current license state. */
public final class PlaylistRefreshPolicy {
    private PlaylistRefreshPolicy() {}

    /**
     * Returns the playlist that may still be used, or null when the license does not allow it,
     * its list is not available, or its source is unknown.
     */
    public static ActivePlaylist resolve(ActivePlaylist playlist, LicenseState state) {
        if (playlist == null || state == null || !state.allowed) return null;
        // A new object is returned; the input playlist is never modified.
        ActivePlaylist resolved = new ActivePlaylist();
        resolved.source = playlist.source;

        if ("managed".equals(playlist.source)) {
            // Managed credentials come from the license state, not from the stored playlist, so
            // changed managed credentials take effect here.
            if (!state.hasManagedList()) return null;
            resolved.dns = state.managedDns;
            resolved.user = state.managedUser;
            resolved.pass = state.managedPass;
            return resolved.valid() ? resolved : null;
        }

        if ("own".equals(playlist.source)) {
            // Own and reserve credentials are used as given; only their validity is checked.
            resolved.dns = playlist.dns;
            resolved.user = playlist.user;
            resolved.pass = playlist.pass;
            return resolved.valid() ? resolved : null;
        }

        if ("reserve1".equals(playlist.source) || "reserve2".equals(playlist.source)) {
            resolved.dns = playlist.dns;
            resolved.user = playlist.user;
            resolved.pass = playlist.pass;
            return resolved.valid() ? resolved : null;
        }

        return null; // Unknown source
    }
}
