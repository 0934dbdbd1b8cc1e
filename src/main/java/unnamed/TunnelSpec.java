/* What a TUN interface was built with; equal specs can share one tunnel. */
package unnamed;

import java.util.List;

public final class TunnelSpec {
    public final List excludedApps;

    public TunnelSpec(List excludedApps) {
        this.excludedApps = excludedApps;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TunnelSpec && excludedApps.equals(((TunnelSpec) other).excludedApps);
    }

    @Override
    public int hashCode() {
        return excludedApps.hashCode();
    }
}
