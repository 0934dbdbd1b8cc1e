/*
 * STAND-IN for the phone in the README's start run. Under Robolectric it gives VPN consent, writes
 * the key=value lines of -Dsettings into the app's settings, names the interfaces of -Dtether (if
 * given) in the sticky tethering broadcast, opens MainActivity with the text of
 * -Dconfig, hands the service the intent MainActivity started, and prints what follows: each status,
 * the notification, the tunnel the system was asked for, the config the core got and the app log.
 * Then it taps Disconnect in the notification. Its send and settle serve the tests too.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.garmeza.app.MainActivity;
import com.garmeza.app.vpn.BpVpnService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import libXray.LibXray;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.AppUtils;
import unnamed.FileText;
import unnamed.StatusBus;
import unnamed.VpnStatus;

@RunWith(RobolectricTestRunner.class)
public class Device {
    @Test
    public void run() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("settings") != null) {
            SharedPreferences.Editor settings = app.getSharedPreferences("settings", 0).edit();
            for (String line : Files.readAllLines(Path.of(System.getProperty("settings")))) {
                int split = line.indexOf('=');
                if (split > 0 && !line.startsWith("#")) {
                    settings.putString(line.substring(0, split).trim(), line.substring(split + 1).trim());
                }
            }
            settings.commit();
        }
        if (System.getProperty("tether") != null) {
            // The system's sticky broadcast of the tethered (hotspot) interfaces, e.g. -Dtether=ap0.
            ArrayList<String> tethered = new ArrayList<>(List.of(System.getProperty("tether").split(",")));
            app.sendStickyBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED").putStringArrayListExtra("tetherArray", tethered));
        }
        Intent launch = new Intent(app, MainActivity.class).putExtra("config", Files.readString(Path.of(System.getProperty("config"))));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        BpVpnService service = Robolectric.buildService(BpVpnService.class).create().get();
        print(send(service, shadowOf(activity).getNextStartedService(), 1));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + (notification.extras.containsKey(Notification.EXTRA_TEXT) ? " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) : ""));
        for (Notification.Action action : notification.actions) {
            System.out.println("  action: " + action.title);
        }
        System.out.println("tunnel: " + ShadowVpnBuilder.lastEstablished);
        String core = LibXray.runningConfig;
        System.out.println("core config: " + (core != null ? new JSONObject(core).toString(2) : "none, the core is not running"));
        service.ui().executor.submit(() -> { }).get();
        System.out.println("app log:\n" + FileText.read(AppUtils.logFile(service)));
        System.out.println("tapping Disconnect in the notification");
        print(send(service, shadowOf(notification.actions[notification.actions.length - 1].actionIntent).getSavedIntent(), 2));
    }

    private static void print(List<VpnStatus> statuses) {
        for (VpnStatus status : statuses) {
            System.out.println("status: " + status.state + (status.error != null ? " (" + status.error + ")" : ""));
        }
    }

    /* Hands the intent to the service as the system would, then settles; gives the statuses it went through. */
    public static List<VpnStatus> send(BpVpnService service, Intent intent, int startId) throws Exception {
        StatusBus.current = null;
        service.onStartCommand(intent, 0, startId);
        return settle(service);
    }

    /* Waits for the service's executor to finish what was queued, then runs the main looper's due tasks. */
    public static List<VpnStatus> settle(BpVpnService service) throws Exception {
        List<VpnStatus> seen = new ArrayList<>();
        Future<?> drained = service.executor.isShutdown() ? null : service.executor.submit(() -> { });
        boolean done = false;
        while (!done) {
            done = drained != null ? drained.isDone() : service.executor.isTerminated();
            VpnStatus now = StatusBus.current;
            if (now != null && (seen.isEmpty() || seen.get(seen.size() - 1) != now)) {
                seen.add(now);
            }
            Thread.onSpinWait();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return seen;
    }
}
