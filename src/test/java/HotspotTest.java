/*
 * Checks the config that buildConfig writes for the hotspot proxy, and HotspotProxy.filterUsable's
 * choice of addresses. The first test passes a HotspotSetup with two addresses and one account,
 * then checks the added SOCKS inbounds, the block list added to the freedom outbound's finalRules,
 * the added block outbound and the routing rules placed ahead of the config's own. The second test
 * checks that only private addresses are kept, each once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import unnamed.HotspotAccount;
import unnamed.HotspotAddress;
import unnamed.HotspotProxy;
import unnamed.HotspotSetup;

/* The hotspot proxy: its inbounds, the rules that keep it off the local networks, and the addresses it may use. */
public class HotspotTest extends VpnTestBase {
    @Test
    public void hotspotSetupAddsOneSocksInboundPerAddressAndItsBlockRules() throws Exception {
        String config = "{\"inbounds\":[{\"tag\":\"in\",\"sniffing\":{\"enabled\":true}}],\"routing\":{\"rules\":[{\"outboundTag\":\"old\"}]},"
                + "\"outbounds\":[{\"tag\":\"direct\",\"protocol\":\"Freedom\",\"settings\":{\"finalRules\":[{\"action\":\"allow\"}]}},"
                + "{\"tag\":\"chained\",\"protocol\":\"freedom\",\"streamSettings\":{\"sockopt\":{\"dialerProxy\":\"proxy\"}}}]}";
        List<HotspotAddress> addresses = List.of(new HotspotAddress("192.168.43.1", 24), new HotspotAddress("10.1.2.3", 8));
        HotspotSetup setup = new HotspotSetup(addresses, new HotspotAccount(1080, "user", "pass"), true);
        JSONObject built = new JSONObject(service.buildConfig(config, 7, null, setup));

        JSONArray inbounds = built.getJSONArray("inbounds");
        JSONObject second = inbounds.getJSONObject(2);
        assertEquals("_bp-hotspot-1", second.getString("tag"));
        assertEquals("10.1.2.3", second.getString("listen"));
        assertEquals(1080, second.getInt("port"));
        assertEquals("{\"auth\":\"password\",\"accounts\":[{\"user\":\"user\",\"pass\":\"pass\"}],\"udp\":true}", second.getJSONObject("settings").toString());
        assertEquals("{\"enabled\":true}", second.getJSONObject("sniffing").toString());

        JSONArray outbounds = built.getJSONArray("outbounds");
        // The "Freedom" outbound, whose protocol differs in case from "freedom", gets one block
        // rule ahead of its own allow rule. That rule lists the private ranges and then each
        // hotspot address as a /32.
        assertEquals("[{\"action\":\"block\",\"ip\":[\"10.0.0.0\\/8\",\"172.16.0.0\\/12\",\"192.168.0.0\\/16\",\"100.64.0.0\\/10\",\"169.254.0.0\\/16\",\"127.0.0.0\\/8\","
                + "\"192.168.43.1\\/32\",\"10.1.2.3\\/32\"]},{\"action\":\"allow\"}]", outbounds.getJSONObject(0).getJSONObject("settings").getJSONArray("finalRules").toString());
        // A freedom outbound that dials through another proxy is left without settings.
        assertFalse(outbounds.getJSONObject(1).has("settings"));
        assertEquals("_bp-hotspot-block", outbounds.getJSONObject(2).getString("tag"));

        JSONArray rules = built.getJSONObject("routing").getJSONArray("rules");
        assertEquals("{\"type\":\"field\",\"inboundTag\":[\"_bp-hotspot-0\",\"_bp-hotspot-1\"],\"source\":[\"!192.168.43.0\\/24\",\"!10.0.0.0\\/8\"],"
                + "\"outboundTag\":\"_bp-hotspot-block\"}", rules.getJSONObject(0).toString());
        assertEquals("[\"192.168.43.1\\/32\",\"10.1.2.3\\/32\"]", rules.getJSONObject(1).getJSONArray("source").toString());
        assertEquals("[\"geoip:private\",\"192.168.43.1\\/32\",\"10.1.2.3\\/32\"]", rules.getJSONObject(2).getJSONArray("ip").toString());
        assertEquals("[\"domain:localhost\"]", rules.getJSONObject(3).getJSONArray("domain").toString());
        // Four rules are added, so the config's own rule moves to index 4.
        assertEquals("old", rules.getJSONObject(4).getString("outboundTag"));
    }

    @Test
    public void onlyPrivateAddressesAreUsableEachOnce() {
        List<HotspotAddress> found = List.of(new HotspotAddress("127.0.0.1", 8), new HotspotAddress("192.168.43.1", 24),
                new HotspotAddress("203.0.113.5", 24), new HotspotAddress("192.168.43.1", 24), new HotspotAddress("172.20.0.1", 16));
        assertEquals(List.of(found.get(1), found.get(4)), HotspotProxy.filterUsable(found));
    }
}
