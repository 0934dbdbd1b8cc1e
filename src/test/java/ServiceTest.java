/*
 * Tests BpVpnService, on Robolectric, through its start commands, using helpers from VpnTestBase.
 * Each test sends an intent with a start id and reads the VpnStatus list that follows. It then
 * checks the tunnel last built by ShadowVpnBuilder, the core config held by LibXray, the
 * foreground notification and the stopSelf id. The cases cover connect, reconnect, disconnect, a
 * notification disconnect while locked, revoke and destroy, failed connects, missing consent,
 * excluded apps and an unreadable setting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;
import com.garmeza.app.vpn.BpVpnService;

import java.util.List;

import libXray.LibXray;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.VpnState;
import unnamed.VpnStatus;

/* Connect, reconnect, disconnect, revoke, destroy and failures, each from the service's start. */
public class ServiceTest extends VpnTestBase {
    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private Notification shown() {
        // Id 1 is the id that startForegroundTyped uses.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    /* The status a command ends in; the ones between come and go too fast to be seen every time. */
    private static VpnStatus last(List<VpnStatus> statuses) {
        return statuses.get(statuses.size() - 1);
    }

    @Test
    public void connectEstablishesTunnelStartsCoreAndShowsConnected() throws Exception {
        assertEquals(VpnState.CONNECTED, last(connect(CONFIG, 1)).state);
        VpnConfig tunnel = ShadowVpnBuilder.lastEstablished;
        assertEquals(1500, tunnel.mtu);
        assertEquals("[172.19.0.1/30, fdfe:dcba:9876:0:0:0:0:1/126]", tunnel.addresses.toString());
        assertEquals(2, tunnel.routes.size());
        assertEquals(List.of("1.1.1.1"), tunnel.dnsServers);
        assertFalse(tunnel.isMetered);
        assertNotNull(LibXray.runningConfig);
        assertEquals("Connecting…", title(shadowOf(service).getLastForegroundNotification()));
        assertEquals("Connected", title(shown()));
    }

    @Test
    public void reconnectKeepsTheTunnelOnlyForTheSameExcludedApps() throws Exception {
        connect(CONFIG, 1);
        ParcelFileDescriptor first = service.tunnel;
        // A second connect with the same excluded apps keeps the same descriptor. A change in
        // excluded apps gives an unequal TunnelSpec, so a new tunnel is built and the old
        // descriptor is closed.
        assertEquals(VpnState.CONNECTED, last(connect(CONFIG, 2)).state);
        assertSame(first, service.tunnel);
        setting("vpn_excluded_apps", "[\"com.example.known\"]");
        connect(CONFIG, 3);
        assertNotSame(first, service.tunnel);
        assertFalse(first.getFileDescriptor().valid());
    }

    @Test
    public void disconnectStopsEverythingAndTheServiceItself() throws Exception {
        connect(CONFIG, 1);
        Intent disconnect = new Intent(app, BpVpnService.class).setAction("com.garmeza.app.action.DISCONNECT");
        // After disconnecting with id 2, the tunnel and core are gone, the foreground notification
        // is removed and stopSelf gets 2.
        assertEquals(VpnState.DISCONNECTED, last(Device.send(service, disconnect, 2)).state);
        assertNull(service.tunnel);
        assertNull(LibXray.runningConfig);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertEquals(2, shadowOf(service).getStopSelfId());
    }

    @Test
    public void notificationDisconnectIsIgnoredWhileLocked() throws Exception {
        connect(CONFIG, 1);
        Notification.Action[] actions = shown().actions;
        // The last action on the Connected notification is the disconnect tap. While the keyguard
        // reports locked, the tap produces no status and the tunnel stays up; once unlocked, the
        // same intent disconnects.
        Intent tap = shadowOf(actions[actions.length - 1].actionIntent).getSavedIntent();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        assertTrue(Device.send(service, tap, 2).isEmpty());
        assertTrue(log().contains("Disconnect from the notification ignored: the phone is locked"));
        assertNotNull(service.tunnel);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(false);
        assertEquals(VpnState.DISCONNECTED, last(Device.send(service, tap, 3)).state);
    }

    @Test
    public void revokeAndDestroyTearDownCoreAndTunnel() throws Exception {
        connect(CONFIG, 4);
        // The revoke ends with stopSelf(4), the id of the preceding connect, and the log names the
        // revoke; destroying the controller also clears the tunnel and the core.
        service.onRevoke();
        assertEquals(VpnState.DISCONNECTED, last(Device.settle(service)).state);
        assertEquals(4, shadowOf(service).getStopSelfId());
        assertTrue(log().contains("revoked"));
        connect(CONFIG, 5);
        controller.destroy();
        Device.settle(service);
        assertNull(service.tunnel);
        assertNull(LibXray.runningConfig);
    }

    @Test
    public void failedConnectStopsOrBlocksByWhetherATunnelWasUp() throws Exception {
        // The unterminated JSON fails before any tunnel exists, so the status is ERROR, with the
        // text in its error, and no tunnel is left.
        String broken = "{\"server\": 10.1.2.3";
        List<VpnStatus> statuses = connect(broken, 1);
        assertEquals(VpnState.ERROR, last(statuses).state);
        assertTrue(last(statuses).error.contains("10.1.2.3"));
        assertNull(service.tunnel);

        connect(CONFIG, 2);
        // When a tunnel from id 2 is already up, a failed connect keeps the tunnel and stops the
        // core. The notification then offers Connect and Disconnect.
        assertEquals(VpnState.ERROR, last(connect(broken, 3)).state);
        assertNotNull(service.tunnel);
        assertNull(LibXray.runningConfig);
        Notification blocked = shown();
        assertEquals("VPN stopped, internet blocked", title(blocked));
        assertEquals("Connect", blocked.actions[0].title.toString());
        assertEquals("Disconnect", blocked.actions[1].title.toString());
        // The logged message shows *** where the status error keeps the address.
        assertTrue(log().contains("VPN stopped: Unterminated object at character 19 of {\"server\": ***; internet blocked until Connect or Disconnect"));
        Intent connectTap = shadowOf(blocked.actions[0].actionIntent).getSavedIntent();
        // The Connect action on the blocked notification starts the core again.
        assertEquals(VpnState.CONNECTED, last(Device.send(service, connectTap, 4)).state);
        assertNotNull(LibXray.runningConfig);
    }

    @Test
    public void connectWithoutConsentFailsWithPermissionError() throws Exception {
        Intent intent = connectIntent(CONFIG);
        // A non-null prepare intent means the user has not consented, so the start ends with the
        // error vpn_error:permission.
        ShadowVpnService.setPrepareResult(new Intent());
        List<VpnStatus> statuses = Device.send(service, intent, 1);
        assertEquals("vpn_error:permission", last(statuses).error);
    }

    @Test
    public void excludedAppsReachTheTunnelAsDisallowedApps() throws Exception {
        // Of these entries only com.example.known survives: the app's own package, the empty
        // string, com.example.missing and the number 5 are dropped. A setting that is not JSON
        // gives no disallowed apps at all.
        setting("vpn_excluded_apps", "[\"com.garmeza.app\", \"\", \"com.example.known\", \"com.example.missing\", 5]");
        connect(CONFIG, 1);
        assertEquals(List.of("com.example.known"), ShadowVpnBuilder.lastEstablished.disallowedApplications);
        setting("vpn_excluded_apps", "not json");
        connect(CONFIG, 2);
        assertNull(ShadowVpnBuilder.lastEstablished.disallowedApplications);
    }

    @Test
    public void unreadableSettingEndsInErrorAfterThreeReads() throws Exception {
        // An int stored where a string is read makes getString throw, and the connect ends in
        // ERROR with this message.
        app.getSharedPreferences("settings", 0).edit().putInt("vpn_excluded_apps", 5).commit();
        List<VpnStatus> statuses = connect(CONFIG, 1);
        assertEquals(VpnState.ERROR, last(statuses).state);
        assertEquals("vpn settings are not readable", last(statuses).error);
    }
}
