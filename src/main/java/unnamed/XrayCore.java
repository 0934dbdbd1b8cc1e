/* Calls into the Xray core (LibXray) and finds the DNS servers it resolves server names with. */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import libXray.LibXray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one shared instance; resolveServers is synchronized on it, and its result is cached in
 * dnsCache before dnsReady is set.
 */
public final class XrayCore {
    public static final XrayCore INSTANCE = new XrayCore();
    public static volatile boolean dnsReady;
    public static volatile DnsResolution dnsCache;

    private XrayCore() {
    }

    /* Invokes the LibXray function of that name and returns its data; an unsuccessful answer throws. */
    public static Object call(String name, String arg) {
        try {
            // A null arg selects the LibXray method that takes no parameters; otherwise the
            // one-String overload is used. The answer must be a JSON string.
            Object answer = arg == null ? LibXray.class.getMethod(name).invoke(null) : LibXray.class.getMethod(name, String.class).invoke(null, arg);
            JSONObject json = new JSONObject((String) answer);
            if (!json.optBoolean("success")) {
                // This exception matches neither catch below, so it reaches the caller as is, with
                // the core's own error text when there is one.
                throw new IllegalStateException(json.optString("error", name + " failed"));
            }
            return json.opt("data");
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside LibXray are unwrapped so that the cause is kept.
            throw new IllegalStateException(name + " failed", e.getCause());
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(name + " failed", e);
        }
    }

    public static void start(String config) {
        call("runXrayFromJSON", config);
    }

    /*
     * The DNS servers of the networks with internet that are not VPNs. Each is asked, over UDP on its
     * own network, for the A record of domain; the first that answers goes first.
     */
    public synchronized DnsResolution resolveServers(Context context, String domain) {
        List<String> servers = new ArrayList<>();
        List<Network> networks = new ArrayList<>();
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        for (Network network : manager != null ? manager.getAllNetworks() : new Network[0]) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            LinkProperties properties = manager.getLinkProperties(network);
            // Only networks with internet access that are not VPNs count, so the queries below
            // never go through the tunnel.
            if (capabilities == null || properties == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                continue;
            }
            for (InetAddress server : properties.getDnsServers()) {
                servers.add(server.getHostAddress());
                // networks stays index-aligned with servers, so each server is asked over the
                // network that listed it.
                networks.add(network);
            }
        }
        boolean answered = false;
        // A null domain skips every query, leaving servers in network order and answered false.
        for (int i = 0; domain != null && !answered && i < servers.size(); i++) {
            if (asks(networks.get(i), servers.get(i), domain)) {
                servers.add(0, servers.remove(i));
                answered = true;
            }
        }
        if (!servers.isEmpty()) {
            // The core is given only the first server; with no servers initDNS is never called,
            // yet the empty result is still cached.
            call("initDNS", servers.get(0));
        }
        DnsResolution resolution = new DnsResolution(servers, answered);
        dnsCache = resolution;
        dnsReady = true;
        return resolution;
    }

    /* Sends one A query for domain to server on network; true when an answer to it came back in time. */
    private static boolean asks(Network network, String server, String domain) {
        ByteArrayOutputStream query = new ByteArrayOutputStream();
        // The id is the low 16 bits of nanoTime: 0x1A2B is sent as the bytes 0x1A and 0x2B.
        int id = (int) (System.nanoTime() & 0xffff);
        query.writeBytes(new byte[]{(byte) (id >> 8), (byte) id, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written as its byte length followed by its UTF-8 bytes.
        for (String label : TextSplit.split(domain, new char[]{'.'})) {
            byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
            query.write(bytes.length);
            query.writeBytes(bytes);
        }
        query.writeBytes(new byte[]{0, 0, 1, 0, 1});
        try (DatagramSocket socket = new DatagramSocket()) {
            // Binding the socket to the network keeps the query on that network.
            network.bindSocket(socket);
            // A silent server costs up to 1.5 s before the next one is tried.
            socket.setSoTimeout(1500);
            byte[] packet = query.toByteArray();
            socket.send(new DatagramPacket(packet, packet.length, new InetSocketAddress(server, 53)));
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            socket.receive(reply);
            byte[] data = reply.getData();
            // A reply counts only if it is at least a 12-byte header, echoes both id bytes and has
            // the response bit set in its third byte.
            return reply.getLength() >= 12 && (data[0] & 0xff) == (id >> 8 & 0xff) && (data[1] & 0xff) == (id & 0xff) && (data[2] & 0x80) != 0;
        } catch (Exception e) {
            // A timeout, a bind failure or any other error means the server did not answer.
            return false;
        }
    }
}
