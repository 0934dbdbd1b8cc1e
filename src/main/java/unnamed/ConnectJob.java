/* The executor job that connects with a config, or stops when the config is null. */
package unnamed;

import com.garmeza.app.vpn.BpVpnService;

public final class ConnectJob implements ServiceTask {
    public final String config;
    public final BpVpnService service;
    public final int startId;
    public final boolean keepBlocked;

    public ConnectJob(String config, BpVpnService service, int startId, boolean keepBlocked) {
        this.config = config;
        this.service = service;
        this.startId = startId;
        this.keepBlocked = keepBlocked;
    }

    @Override
    public Object invoke() {
        BpVpnService.connect(service, config, startId, keepBlocked, null, null, null, null, 0x78);
        return Done.INSTANCE;
    }
}
