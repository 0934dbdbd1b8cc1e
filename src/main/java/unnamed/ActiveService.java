/* The service that runs the VPN now. */
package unnamed;

import com.garmeza.app.vpn.BpVpnService;

public final class ActiveService {
    public static volatile BpVpnService current;
}
