/* Tells the core which excluded app owns a connection, so that its traffic can go around the proxy. */
package unnamed;

import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Process;

import com.garmeza.app.vpn.BpVpnService;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import libXray.LibXray;

public final class ProcessFinder implements LibXray.ProcessFinderCallback {
    public static final ProcessFinder INSTANCE = new ProcessFinder();
    public static volatile BpVpnService owner;
    public static volatile Set packages = NoEntries.SET;

    private ProcessFinder() {
    }

    /* True when the lookup was registered with the core: API 29 and later, and apps are excluded. */
    public boolean register(BpVpnService service, List excludedApps) {
        owner = service;
        packages = new HashSet(excludedApps);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !excludedApps.isEmpty()) {
            LibXray.registerProcessFinder(this, Process.myUid());
            return true;
        }
        return false;
    }

    /* The excluded package that owns the connection, or "" when there is none. */
    @Override
    public String findProcess(String network, String sourceIp, int sourcePort, String destinationIp, int destinationPort) {
        BpVpnService service = owner;
        if (service == null) {
            return "";
        }
        int protocol = "udp".equals(network) ? 17 : 6;
        int uid = service.getSystemService(ConnectivityManager.class).getConnectionOwnerUid(protocol, new InetSocketAddress(sourceIp, sourcePort), new InetSocketAddress(destinationIp, destinationPort));
        String[] owners = service.getPackageManager().getPackagesForUid(uid);
        for (String name : owners != null ? owners : new String[0]) {
            if (packages.contains(name)) {
                return name;
            }
        }
        return "";
    }
}
