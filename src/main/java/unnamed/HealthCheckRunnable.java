/* Kind 1: while the tunnel is up, asks the core whether it runs; a stopped core blocks, a running one is asked again in 60 s. */
package unnamed;

import com.garmeza.app.vpn.BpVpnService;

public final class HealthCheckRunnable implements Runnable {
    public final int kind;
    public final BpVpnService service;

    public HealthCheckRunnable(int kind, BpVpnService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void run() {
        if (kind != 1) {
            Errors.noBranchMatched();
        }
        if (!service.tunnelActive) {
            return;
        }
        Object running;
        try {
            running = XrayCore.call("getXrayState", null);
        } catch (Throwable e) {
            running = Boolean.FALSE;
        }
        if (Boolean.TRUE.equals(running)) {
            service.mainHandler.postDelayed(this, 60000L);
        } else {
            service.runOnExecutor(new ServiceJob(service, 3));
        }
    }
}
