/*
 * STAND-IN for the Java binding of the Xray core (libXray), which no package registry serves. Like
 * the real binding, every function answers a JSON text {"success":…,"data":…,"error":…}. Starting
 * parses the config and binds a TCP listener for every inbound that names listen and port (a bind
 * that fails is the start's error, as the real core fails to listen); it proxies no traffic.
 */
package libXray;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibXray {
    /* What the core calls to learn which app owns a connection: its package name, or "". */
    public interface ProcessFinderCallback {
        String findProcess(String network, String sourceIp, int sourcePort, String destinationIp, int destinationPort);
    }

    /* The config text of the running core, null while it is stopped. */
    public static volatile String runningConfig;
    public static volatile String dnsServer;
    public static volatile ProcessFinderCallback processFinder;
    public static volatile long processFinderUid;
    private static final List<ServerSocket> listeners = new ArrayList<>();

    public static synchronized String runXrayFromJSON(String config) {
        if (runningConfig != null) {
            return answer(false, null, "Xray is already running");
        }
        try {
            JSONArray inbounds = new JSONObject(config).optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                if (inbound.has("listen") && inbound.has("port")) {
                    ServerSocket listener = new ServerSocket();
                    listeners.add(listener);
                    listener.bind(new InetSocketAddress(inbound.getString("listen"), inbound.getInt("port")));
                }
            }
        } catch (JSONException | IOException | IllegalArgumentException e) {
            closeListeners();
            return answer(false, null, "failed to start Xray: " + e.getMessage());
        }
        runningConfig = config;
        return answer(true, null, null);
    }

    public static synchronized String stopXray() {
        closeListeners();
        runningConfig = null;
        return answer(true, null, null);
    }

    public static String getXrayState() {
        return answer(true, runningConfig != null, null);
    }

    public static String initDNS(String server) {
        dnsServer = server;
        return answer(true, null, null);
    }

    public static String resetDNS() {
        dnsServer = null;
        return answer(true, null, null);
    }

    public static String registerProcessFinder(ProcessFinderCallback finder, long uid) {
        processFinder = finder;
        processFinderUid = uid;
        return answer(true, null, null);
    }

    private static void closeListeners() {
        for (ServerSocket listener : listeners) {
            try {
                listener.close();
            } catch (IOException ignored) {
            }
        }
        listeners.clear();
    }

    private static String answer(boolean success, Object data, String error) {
        try {
            return new JSONObject().put("success", success).put("data", data).put("error", error).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
