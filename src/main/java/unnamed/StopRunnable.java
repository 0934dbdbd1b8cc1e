/* Kind 2: leaves the foreground, removing the notification, then stops the service for a start id. */
package unnamed;

import android.app.Service;

import com.garmeza.app.vpn.BpVpnService;

public final class StopRunnable implements Runnable {
    public final int startId;
    public final BpVpnService service;
    public final int kind;

    public StopRunnable(int startId, BpVpnService service, int kind) {
        this.startId = startId;
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 2) {
            Errors.noBranchMatched();
        }
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        service.stopSelf(startId);
    }
}
