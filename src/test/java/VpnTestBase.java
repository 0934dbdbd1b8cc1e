/*
 * Sets up each test with a Robolectric application where VPN consent is already given, one extra
 * installed package and a created BpVpnService. The helpers build the service's start intent by
 * launching MainActivity, deliver it through Device.send, write settings and read the app log.
 * connect and connectIntent use the app and service fields, so startService must have run first.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.garmeza.app.MainActivity;
import com.garmeza.app.vpn.BpVpnService;

import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.AppUtils;
import unnamed.FileText;
import unnamed.VpnStatus;

/* What the tests share: consent given, a service, and connects that go through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class VpnTestBase {
    /**
     * The tests swap the vless outbound's port by replacing the exact text "port":9, so that text
     * must stay as written.
     */
    static final String CONFIG = "{\"inbounds\":[{\"tag\":\"in\",\"protocol\":\"socks\",\"sniffing\":{\"enabled\":true}}],"
            + "\"outbounds\":[{\"tag\":\"proxy\",\"protocol\":\"vless\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":9}]}},"
            + "{\"tag\":\"direct\",\"protocol\":\"freedom\"}]}";
    Application app;
    ServiceController<BpVpnService> controller;
    BpVpnService service;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        // A null prepare result makes VpnService.prepare report consent as given, so establishing
        // a tunnel is not refused.
        ShadowVpnService.setPrepareResult(null);
        PackageInfo known = new PackageInfo();
        known.packageName = "com.example.known";
        // The package manager now knows com.example.known, and disallowing an app looks up its
        // package first.
        shadowOf(app.getPackageManager()).installPackage(known);
        controller = Robolectric.buildService(BpVpnService.class).create();
        service = controller.get();
    }

    /* The intent MainActivity starts the service with for this config. */
    Intent connectIntent(String config) {
        // Clearing earlier starts makes getNextStartedService return the intent from this launch,
        // not one left by a prior connect.
        shadowOf(app).clearStartedServices();
        Intent launch = new Intent(app, MainActivity.class).putExtra("config", config);
        return shadowOf(Robolectric.buildActivity(MainActivity.class, launch).setup().get()).getNextStartedService();
    }

    List<VpnStatus> connect(String config, int startId) throws Exception {
        return Device.send(service, connectIntent(config), startId);
    }

    void setting(String name, String value) {
        // commit writes synchronously, so the value is in place before the next connect reads it.
        app.getSharedPreferences("settings", 0).edit().putString(name, value).commit();
    }

    String log() throws Exception {
        return FileText.read(AppUtils.logFile(app));
    }
}
