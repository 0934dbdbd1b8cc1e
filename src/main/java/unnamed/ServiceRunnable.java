/*
 * Main-thread tasks of the service: 0 shows the CONNECTED notification, 1 the BLOCKED one, 2 is the
 * hotspot retry that restarts the core when the usable tethering addresses changed.
 */
package unnamed;

import android.app.NotificationManager;

import com.garmeza.app.vpn.BpVpnService;

public final class ServiceRunnable implements Runnable {
    public final BpVpnService service;
    public final int kind;

    public ServiceRunnable(BpVpnService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                notify(NotificationState.CONNECTED);
                break;
            case 1:
                notify(NotificationState.BLOCKED);
                break;
            case 2:
                String config = service.activeConfig;
                if (config != null && !HotspotProxy.filterUsable(HotspotProxy.findAddresses(service)).equals(service.hotspotAddresses)) {
                    service.runOnExecutor(new ConnectJob(config, service, service.startId, true));
                }
                break;
            default:
                Errors.noBranchMatched();
        }
    }

    private void notify(NotificationState state) {
        service.getSystemService(NotificationManager.class).notify(1, service.buildNotification(state));
    }
}
