/*
 * Follows the networks with internet: a new one becomes the VPN's underlying network, and the DNS
 * servers for server names are found again on the executor, labelled with the network's kind.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import com.garmeza.app.vpn.BpVpnService;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback implements ServiceTask {
    public final BpVpnService service;
    public volatile String label;

    public NetworkWatcher(BpVpnService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        if (!service.tunnelActive) {
            return;
        }
        service.setUnderlyingNetworks(new Network[]{network});
        if (SystemClock.elapsedRealtime() - service.dnsTime < 5000L) {
            return;
        }
        NetworkCapabilities capabilities = service.getSystemService(ConnectivityManager.class).getNetworkCapabilities(network);
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            label = "wifi";
        } else if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            label = "cellular";
        } else {
            label = "network";
        }
        service.runOnExecutor(this);
    }

    @Override
    public Object invoke() {
        service.setDnsResolution(XrayCore.INSTANCE.resolveServers(service, service.dnsDomain), label);
        return Done.INSTANCE;
    }
}
