/* VPN calls of newer APIs: unmetered networks (29) and typed foreground starts (34). */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

public final class VpnApiCompat {
    public static void setUnmetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void startForegroundTyped(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }
}
