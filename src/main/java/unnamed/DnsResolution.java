/* The DNS servers to use for server names, first the one that answered, if any did. */
package unnamed;

import java.util.List;

public final class DnsResolution {
    public final List servers;
    public final boolean answered;

    public DnsResolution(List servers, boolean answered) {
        this.servers = servers;
        this.answered = answered;
    }
}
