/*
 * Mutable holder for a playlist's server address and login, with a completeness check and a hex
 * fingerprint of server and user.
 */
package site.priridor.pipocaplay;

public class ActivePlaylist {
    public String source = "";
    public String dns = "";
    public String user = "";
    public String pass = "";

    public boolean valid() {
        return !dns.isEmpty() && !user.isEmpty() && !pass.isEmpty();
    }

    public String signature() {
        return Integer.toHexString((dns + "|" + user).hashCode());
    }
}
