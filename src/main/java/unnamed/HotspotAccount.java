/* The port and account of the hotspot SOCKS inbounds. */
package unnamed;

public final class HotspotAccount {
    public final int port;
    public final String user;
    public final String pass;

    public HotspotAccount(int port, String user, String pass) {
        this.port = port;
        this.user = user;
        this.pass = pass;
    }
}
