/*
 * One status report. Bits of flags mark the arguments the caller left at their defaults; every
 * default is null, and the callers pass null there, so the values are kept as given.
 */
package unnamed;

public final class VpnStatus {
    public final VpnState state;
    public final String error;
    public final Long connectedAt;
    public final String server;

    public VpnStatus(VpnState state, String error, Long connectedAt, String server, int flags) {
        this.state = state;
        this.error = error;
        this.connectedAt = connectedAt;
        this.server = server;
    }
}
