/*
 * Tests, run on Robolectric, how the service drives the Xray core. They cover buildConfig's
 * rewrite of a config, the loopback SOCKS inbound and the hev.yml file the hev tunnel reads, the
 * core's running state and a failed start, the reordering of DNS servers by
 * XrayCore.resolveServers, and the process finder that is set while apps are excluded. Each test
 * works through the service and the helpers of VpnTestBase, checks what LibXray holds, and then
 * disconnects to check the teardown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Process;

import com.garmeza.app.vpn.BpVpnService;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import unnamed.AppUtils;
import unnamed.FileText;
import unnamed.ProcessFinder;
import unnamed.XrayCore;

/* The config the core gets, the hev tunnel, the core's start and stop, DNS for server names and process lookup. */
public class CoreTest extends VpnTestBase {
    private void disconnect() throws Exception {
        // Sends the DISCONNECT action with start id 9.
        Device.send(service, new Intent(app, BpVpnService.class).setAction("com.garmeza.app.action.DISCONNECT"), 9);
    }

    private static List<String> tags(JSONArray items, String key) throws Exception {
        // Collects the value of key from each object, in array order, so that tag lists can be
        // compared whole.
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            tags.add(items.getJSONObject(i).getString(key));
        }
        return tags;
    }

    @Test
    public void buildConfigRewritesTheConfigForTheCore() throws Exception {
        // With both on, the expected rules are _bp-block, A, RU, B. RU goes one place from the end
        // of [A, B] (fromEnd 1), and the block rule goes first. The outbounds become proxy, ru-out
        // and then _bp-block.
        setting("vpn_block_ads", "on");
        setting("vpn_russia_direct", "on");
        String config = "{\"_appNotes\":[\"note one\",\"\"],\"inbounds\":[{\"tag\":\"in\"}],\"outbounds\":[{\"tag\":\"proxy\"}],"
                + "\"routing\":{\"rules\":[{\"outboundTag\":\"A\"},{\"outboundTag\":\"B\"}]},"
                + "\"_russiaDirect\":{\"fromEnd\":1,\"rules\":[{\"outboundTag\":\"RU\"}],\"outbounds\":[{\"tag\":\"ru-out\"}]}}";
        JSONObject built = new JSONObject(service.buildConfig(config, 7, null, null));
        JSONObject env = built.getJSONObject("env");
        // The tun fd 7 reaches the core as the string "7" in env, next to the asset directory
        // files/xray.
        assertEquals("7", env.getString("xray.tun.fd"));
        assertEquals(new File(app.getFilesDir(), "xray").getAbsolutePath(), env.getString("xray.location.asset"));
        assertEquals(AppUtils.logFile(app).getAbsolutePath(), built.getJSONObject("log").getString("error"));
        assertEquals(5, built.getJSONObject("policy").getJSONObject("levels").getJSONObject("0").getInt("downlinkOnly"));
        // Keys starting with an underscore must not reach the core; the non-empty note is logged
        // instead.
        assertFalse(built.has("_appNotes") || built.has("_russiaDirect"));
        assertTrue(log().contains(" note one\n"));
        assertEquals(List.of("_bp-block", "A", "RU", "B"), tags(built.getJSONObject("routing").getJSONArray("rules"), "outboundTag"));
        assertEquals(List.of("proxy", "ru-out", "_bp-block"), tags(built.getJSONArray("outbounds"), "tag"));

        setting("vpn_block_ads", "off");
        setting("vpn_russia_direct", "off");
        // With both off, a config's own policy is left as given, and _russiaDirect is dropped
        // without adding routing or outbounds.
        JSONObject plain = new JSONObject(service.buildConfig("{\"policy\":{\"own\":1},\"_russiaDirect\":{\"rules\":[],\"outbounds\":[]}}", 7, null, null));
        assertEquals("{\"own\":1}", plain.getJSONObject("policy").toString());
        assertFalse(plain.has("_russiaDirect") || plain.has("routing") || plain.has("outbounds"));
    }

    @Test
    public void hevTunnelFeedsALocalSocksInboundUntilTheCoreStops() throws Exception {
        connect(CONFIG, 1);
        JSONObject core = new JSONObject(LibXray.runningConfig);
        JSONArray inbounds = core.getJSONArray("inbounds");
        JSONObject socks = inbounds.getJSONObject(0);
        assertEquals(1, inbounds.length());
        assertEquals("in", socks.getString("tag"));
        assertEquals("127.0.0.1", socks.getString("listen"));
        assertTrue(socks.has("sniffing"));
        // On the hev path the core gets no tun fd; the tunnel reaches it through the single
        // loopback SOCKS inbound.
        assertFalse(core.getJSONObject("env").has("xray.tun.fd"));
        File yaml = new File(app.getNoBackupFilesDir(), "hev.yml");
        String user = socks.getJSONObject("settings").getJSONArray("accounts").getJSONObject(0).getString("user");
        // The port and user are read back from the core's inbound, so the yaml must match whatever
        // values were picked.
        assertTrue(FileText.read(yaml).contains("port: " + socks.getInt("port") + "\n  address: 127.0.0.1\n  udp: 'udp'\n  username: '" + user + "'"));
        assertTrue(log().contains("tunnel: hev-socks5-tunnel"));
        disconnect();
        // Disconnecting deletes hev.yml.
        assertFalse(yaml.exists());
    }

    @Test
    public void coreRunsWhileConnectedAndAnAnswerOfFailureThrows() throws Exception {
        connect(CONFIG, 1);
        // The data of getXrayState is a Boolean: true while connected and false after a
        // disconnect.
        assertEquals(Boolean.TRUE, XrayCore.call("getXrayState", null));
        disconnect();
        assertEquals(Boolean.FALSE, XrayCore.call("getXrayState", null));
        // A ServerSocket on port 0 takes a free loopback port, so a core told to listen there
        // cannot start, and XrayCore.start throws with the core's error text.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String config = "{\"inbounds\":[{\"listen\":\"127.0.0.1\",\"port\":" + taken.getLocalPort() + "}]}";
            assertTrue(assertThrows(IllegalStateException.class, () -> XrayCore.start(config)).getMessage().startsWith("failed to start Xray"));
        }
        // A failed start leaves the core stopped.
        assertEquals(Boolean.FALSE, XrayCore.call("getXrayState", null));
    }

    @Test
    public void dnsForServerNamesPutsTheServerThatAnswersFirst() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.setDnsServers(List.of(InetAddress.getByName("127.0.0.3"), InetAddress.getByName("127.0.0.2")));
        shadowOf(connectivity).setLinkProperties(network, link);
        try (DatagramSocket dns = new DatagramSocket(new InetSocketAddress("127.0.0.2", 53))) {
            new Thread(() -> {
                try {
                    DatagramPacket query = new DatagramPacket(new byte[512], 512);
                    dns.receive(query);
                    // Setting the high bit of byte 2 and echoing the query back is the least that
                    // asks accepts: the same id and the response bit.
                    query.getData()[2] |= (byte) 0x80;
                    dns.send(query);
                } catch (IOException ignored) {
                }
            }).start();
            connect(CONFIG, 1);
        }
        // The server that answered moves to the front, and it is the one initDNS hands to the
        // core.
        assertTrue(log().contains("DNS for server names: [127.0.0.2, 127.0.0.3] (answered)"));
        assertEquals("127.0.0.2", LibXray.dnsServer);
        disconnect();
        // After a disconnect the DNS state is cleared on both sides.
        assertFalse(XrayCore.dnsReady);
        assertNull(LibXray.dnsServer);
    }

    @Test
    public void processLookupIsRegisteredWhileAppsAreExcluded() throws Exception {
        // Excluding an app makes connect register ProcessFinder.INSTANCE with this process's uid;
        // disconnecting unregisters it and empties its package list.
        setting("vpn_excluded_apps", "[\"com.example.known\"]");
        connect(CONFIG, 1);
        assertSame(ProcessFinder.INSTANCE, LibXray.processFinder);
        assertEquals(Process.myUid(), LibXray.processFinderUid);
        disconnect();
        assertNull(LibXray.processFinder);
        assertTrue(ProcessFinder.packages.isEmpty());
    }
}
