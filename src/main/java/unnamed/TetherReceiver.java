/* On a tethering change while the hotspot proxy runs, rechecks the hotspot addresses a second later. */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garmeza.app.vpn.BpVpnService;

public final class TetherReceiver extends BroadcastReceiver {
    public final BpVpnService service;

    public TetherReceiver(BpVpnService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service.tunnelActive && service.hotspotProxy) {
            service.mainHandler.removeCallbacks(service.retryTask);
            service.mainHandler.postDelayed(service.retryTask, 1000L);
        }
    }
}
