/* Finds the proxy server of a config and keeps it for the running service. */
package unnamed;

import com.garmeza.app.vpn.BpVpnService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerInfo {
    /**
     * hostOf sets this on each call, null included, so it follows the last config parsed.
     */
    public static volatile ServerEndpoint endpoint;

    /* The address of the first outbound with settings.vnext[0] or settings.servers[0], or null. */
    public static String hostOf(String config) throws JSONException {
        ServerEndpoint found = null;
        // Text that is not a JSON object throws a JSONException here, before endpoint is touched.
        JSONArray outbounds = new JSONObject(config).optJSONArray("outbounds");
        // Stops at the first outbound with a usable server; outbounds without settings are
        // skipped.
        for (int i = 0; outbounds != null && found == null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            JSONObject settings = outbound != null ? outbound.optJSONObject("settings") : null;
            if (settings != null) {
                // vnext is preferred whenever the key exists, even when it is not an array, and
                // then that outbound yields no server.
                JSONArray servers = settings.has("vnext") ? settings.optJSONArray("vnext") : settings.optJSONArray("servers");
                JSONObject server = servers != null ? servers.optJSONObject(0) : null;
                if (server != null && server.has("address")) {
                    // A missing or non-numeric port gives 0 through optInt.
                    found = new ServerEndpoint(server.optString("address"), server.optInt("port"));
                }
            }
        }
        endpoint = found;
        return found != null ? found.address : null;
    }

    public static ServerEndpoint current(BpVpnService service) {
        // Any service other than the active one gets null, so it never sees the endpoint of
        // another service's config.
        return ActiveService.current == service ? endpoint : null;
    }
}
