/* Finds the tethered (hotspot) addresses the core may serve a SOCKS proxy on, and writes its routing rules. */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HotspotProxy {
    /**
     * CIDR blocks in text form: the three RFC 1918 ranges, then carrier-grade NAT, link-local and
     * loopback.
     */
    public static final List privateRanges = List.of("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "100.64.0.0/10", "169.254.0.0/16", "127.0.0.0/8");
    /* The hotspot IPs the running core serves; empty while it serves none. */
    public static volatile List activeAddresses = NoItems.LIST;
    /**
     * Allows 1 to 64 characters from letters, digits, '.', '_' and '-'.
     */
    public static final TextPattern credentialPattern = new TextPattern("[A-Za-z0-9._-]{1,64}");

    /* The IPv4 addresses of the interfaces that the sticky tethering broadcast names. */
    public static List findAddresses(Context context) {
        List result = new ArrayList();
        // With a null receiver nothing is registered and only the last sticky broadcast is
        // returned, or null when none was sent.
        Intent sticky = context.registerReceiver(null, new IntentFilter("android.net.conn.TETHER_STATE_CHANGED"));
        // The extra holds the names of the interfaces that are tethered now.
        List<String> names = sticky != null ? sticky.getStringArrayListExtra("tetherArray") : null;
        // A missing broadcast or extra leaves the loop empty, so the result is then an empty list.
        for (String name : names != null ? names : (List<String>) NoItems.LIST) {
            try {
                // getByName gives null when no interface has that name any more, and that name
                // then adds no addresses.
                NetworkInterface networkInterface = NetworkInterface.getByName(name);
                for (InterfaceAddress address : networkInterface != null ? networkInterface.getInterfaceAddresses() : (List<InterfaceAddress>) NoItems.LIST) {
                    // Only IPv4 is kept; IPv6 addresses on the same interface are skipped.
                    if (address.getAddress() instanceof Inet4Address) {
                        result.add(new HotspotAddress(address.getAddress().getHostAddress(), address.getNetworkPrefixLength()));
                    }
                }
            } catch (SocketException ignored) {
            }
        }
        return result;
    }

    /* The private (site-local) addresses, each IP once. */
    public static List filterUsable(List addresses) {
        List result = new ArrayList();
        // seen holds IP text, so the first address with a given IP wins even when a later one has
        // another prefix length.
        Set<String> seen = new HashSet<>();
        for (HotspotAddress address : (List<HotspotAddress>) addresses) {
            try {
                // For a literal IP, getByName parses it without a DNS lookup. isSiteLocalAddress
                // is true only for 10/8, 172.16/12 and 192.168/16, so addresses such as 100.64.x.x
                // or 169.254.x.x are dropped.
                if (InetAddress.getByName(address.ip).isSiteLocalAddress() && seen.add(address.ip)) {
                    result.add(address);
                }
            } catch (UnknownHostException ignored) {
            }
        }
        return result;
    }

    public static JSONObject rule(JSONArray tags, String key, Collection values) throws JSONException {
        // Builds one field rule that sends traffic from the given inbound tags to the
        // _bp-hotspot-block outbound; key names the match field and values fill it as a JSON
        // array.
        return new JSONObject().put("type", "field").put("inboundTag", tags).put(key, new JSONArray(values)).put("outboundTag", "_bp-hotspot-block");
    }
}
