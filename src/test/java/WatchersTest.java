/*
 * Checks what runs while connected, one behaviour per test. Each test connects through the base
 * helpers, then moves time forward by idling the main looper and draining the service executor
 * with Device.settle. Results are read from StatusBus.current, the app log, and the shadow
 * application's bound and broadcast records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.garmeza.app.vpn.BpVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import libXray.LibXray;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import unnamed.NetworkWatcher;
import unnamed.StatusBus;
import unnamed.VpnState;

/* What runs while connected: the network watcher, the health check, the probe, the self-binding and the widgets. */
public class WatchersTest extends VpnTestBase {
    @Test
    public void aNewNetworkBecomesUnderlyingAndDnsIsAskedAgainAtMostEveryFiveSeconds() throws Exception {
        connect(CONFIG, 1);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkWatcher watcher = service.networkCallback;
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(watcher));
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        // Moves the clock six seconds past the connect, so the first onAvailable comes more than
        // five seconds after connecting. The second one, with no idle before it, comes zero
        // seconds after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        watcher.onAvailable(network);
        Device.settle(service);
        assertTrue(log().contains("(no DNS answered, using the first, wifi)"));
        watcher.onAvailable(network);
        Device.settle(service);
        // Splitting yields one more piece than there are matches: one logged line gives 2 pieces,
        // so 1. A second logged line would give 2.
        assertEquals(1, log().split("wifi\\)").length - 1);
    }

    @Test
    public void healthCheckBlocksOnceTheCoreStoppedBehindTheServicesBack() throws Exception {
        connect(CONFIG, 1);
        // After fifteen seconds with the core still running, the state must still be CONNECTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Device.settle(service);
        assertEquals(VpnState.CONNECTED, StatusBus.current.state);
        // Stopping the core directly, not through the service, means the service can only notice
        // it through its own periodic check. Sixty idle seconds give that check time to run.
        LibXray.stopXray();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Device.settle(service);
        assertEquals(VpnState.ERROR, StatusBus.current.state);
        assertEquals("core stopped", StatusBus.current.error);
    }

    @Test
    public void probeLogsTheTimeToTheServerOrTheRedactedError() throws Exception {
        // Port 0 takes any free port on loopback. The socket takes connections without accept
        // being called, so the probe can reach it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            connect(CONFIG.replace("\"port\":9", "\"port\":" + server.getLocalPort()), 1);
            // Waits on an empty task on the ui() executor before reading the log, the same wait
            // Device.run uses.
            service.ui().executor.submit(() -> { }).get();
        }
        // (?s) lets the dots cross newlines, so the line can sit anywhere in the log.
        assertTrue(log().matches("(?s).* server reached in \\d+ ms\n.*"));
        // The log is not cleared between connects, so the check below finds the second probe's
        // line beside the first.
        connect(CONFIG, 2);
        service.ui().executor.submit(() -> { }).get();
        assertTrue(log().contains("server not reached: Connection refused"));
    }

    @Test
    public void serviceBindsToItselfOnceAndWidgetsHearOfEachChange() throws Exception {
        AppWidgetProviderInfo widget = new AppWidgetProviderInfo();
        widget.provider = new ComponentName(app, "com.garmeza.app.Widget");
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(widget);
        connect(CONFIG, 1);
        connect(CONFIG, 2);
        // Two connects, yet only one binding.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // The first broadcast must be the widget update, addressed to the provider component
        // registered above.
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(widget.provider, update.getComponent());
        Device.send(service, new Intent(app, BpVpnService.class).setAction("com.garmeza.app.action.DISCONNECT"), 3);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> intent.getBooleanExtra("vpn_off", false)));
        controller.destroy();
        // Destroying must unbind the very connection the service stored and clear its bound flag.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(service.serviceConnection));
        assertFalse(service.bound);
    }
}
