/* Work done once a connect succeeded: the service binds to itself. */
package unnamed;

import com.garmeza.app.vpn.BpVpnService;

public final class PostConnectTasks {
    public static void run(BpVpnService service) {
        service.bindSelf();
    }
}
