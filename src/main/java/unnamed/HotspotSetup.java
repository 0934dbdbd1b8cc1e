/* What buildConfig needs to add the hotspot proxy: the addresses, the account and whether it asks for a password. */
package unnamed;

import java.util.List;

public final class HotspotSetup {
    public final List addresses;
    public final HotspotAccount account;
    public final boolean auth;

    public HotspotSetup(List addresses, HotspotAccount account, boolean auth) {
        this.addresses = addresses;
        this.account = account;
        this.auth = auth;
    }
}
