/*
 * Service work picked by kind: 1 the onDestroy teardown, 2 builds the UiController, 3 the health
 * check's block after the core stopped, 4 the connectivity probe.
 */
package unnamed;

import com.garmeza.app.vpn.BpVpnService;

public final class ServiceJob implements ServiceTask {
    public final BpVpnService service;
    public final int kind;

    public ServiceJob(BpVpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 1:
                service.stopCore(true);
                return Done.INSTANCE;
            case 2:
                return new UiController(service);
            case 3:
                if (service.tunnelActive) {
                    service.blockAfterError("core stopped");
                }
                return Done.INSTANCE;
            case 4:
                ConnectivityProbe.probe(service);
                return Done.INSTANCE;
            default:
                Errors.noBranchMatched();
                return null;
        }
    }
}
