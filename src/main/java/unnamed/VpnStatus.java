/* One status report. Bits of flags mark the arguments left at their defaults (null). */
package unnamed;

public final class VpnStatus {
    public final VpnState state;
    public final String error;
    public final Long connectedAt;
    public final String server;

    public VpnStatus(VpnState state, String error, Long connectedAt, String server, int flags) {
        this.state = state;
        this.error = (flags & 0x2) != 0 ? null : error;
        this.connectedAt = (flags & 0x4) != 0 ? null : connectedAt;
        this.server = (flags & 0x8) != 0 ? null : server;
    }
}
