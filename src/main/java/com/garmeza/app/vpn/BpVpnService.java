/*
 * Runs the device VPN: it sets up a TUN interface, starts the Xray core on it (directly, or behind
 * hev-socks5-tunnel when HevTunnel loaded), and tears both down on disconnect, revoke or destroy.
 * onStartCommand turns intents into jobs on a single-thread executor, so connect and disconnect
 * run one at a time. connect builds or reuses the tunnel, starts the core through startCore and
 * buildConfig, then arms the network, tethering and health watchers. stopCore(false) stops only
 * the core and keeps the tunnel open, so a failure after a working connection leaves traffic
 * blocked. stopCore(true) also closes the tunnel and clears per-connection state. Status goes out
 * through StatusBus and the foreground notification.
 */
package com.garmeza.app.vpn;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.garmeza.app.MainActivity;
import com.garmeza.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ActiveService;
import unnamed.AppUtils;
import unnamed.ArraySets;
import unnamed.CollectionOps;
import unnamed.CollectionSize;
import unnamed.ConnectJob;
import unnamed.ConnectListener;
import unnamed.ConnectedUiRunnable;
import unnamed.ConnectivityProbe;
import unnamed.DnsResolution;
import unnamed.Done;
import unnamed.Errors;
import unnamed.Failure;
import unnamed.FileText;
import unnamed.HealthCheckRunnable;
import unnamed.HevSocksConfig;
import unnamed.HotspotAccount;
import unnamed.HotspotAddress;
import unnamed.HotspotProxy;
import unnamed.HotspotSetup;
import unnamed.IntCursor;
import unnamed.IntStepRange;
import unnamed.Lang;
import unnamed.LazyValue;
import unnamed.LocaleContext;
import unnamed.LogRedactor;
import unnamed.NetworkWatcher;
import unnamed.NoEntries;
import unnamed.NoItems;
import unnamed.NotificationApi31;
import unnamed.NotificationState;
import unnamed.OctetFormatter;
import unnamed.PostConnectTasks;
import unnamed.ProcessFinder;
import unnamed.Results;
import unnamed.SelfConnection;
import unnamed.ServerEndpoint;
import unnamed.ServerInfo;
import unnamed.ServiceJob;
import unnamed.ServiceRunnable;
import unnamed.ServiceTask;
import unnamed.SettingsStore;
import unnamed.StartIdJob;
import unnamed.StateWidgets;
import unnamed.StatusBus;
import unnamed.StopRunnable;
import unnamed.StreamCopy;
import unnamed.TaskRunnable;
import unnamed.TetherReceiver;
import unnamed.TextPattern;
import unnamed.TextSplit;
import unnamed.TunnelSpec;
import unnamed.UiController;
import unnamed.UiRunnable;
import unnamed.VpnApiCompat;
import unnamed.VpnState;
import unnamed.VpnStatus;
import unnamed.XrayCore;

public final class BpVpnService extends VpnService {
    public static final AtomicLong configIds = new AtomicLong();
    /**
     * Config texts waiting for the service, keyed by id. onStartCommand reads the entry whose id
     * the intent carries, then drops that entry and every lower id.
     */
    public static final ConcurrentSkipListMap<Long, String> pendingConfigs = new ConcurrentSkipListMap<>();
    /**
     * Set by connect before the core starts. onDestroy cancels the notification only when this is
     * null or still points at the destroying instance.
     */
    public static BpVpnService instance;
    public static final Object instanceLock = new Object();

    /**
     * A single thread, so connect, disconnect and revoke jobs run in the order they were queued
     * and never overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SelfConnection serviceConnection = new SelfConnection();
    public final LazyValue uiLazy;
    public final ServiceRunnable retryTask;
    public final HealthCheckRunnable healthCheck;
    /**
     * The open TUN descriptor. It is replaced only in connect and closed only in connect or
     * stopCore(true). Its fd is handed to the core and to HevTunnel, so it must stay open while
     * either runs.
     */
    public ParcelFileDescriptor tunnel;
    /**
     * The spec the current tunnel was built with. connect compares it to decide whether the tunnel
     * can be reused, and it is cleared together with tunnel.
     */
    public TunnelSpec lastConfig;
    /**
     * The config text the core was last started with. It is set just before startCore and cleared
     * on a full stop.
     */
    public volatile String activeConfig;
    public String dnsDomain;
    public DnsResolution dnsAnswer;
    public String outboundAddress;
    /**
     * SystemClock.elapsedRealtime() when dnsAnswer was last set. That clock is monotonic, so
     * wall-clock changes do not affect ages computed from it.
     */
    public long dnsTime;
    /**
     * True while the watchers should act. watchNetwork sets it and stopWatchers clears it.
     */
    public volatile boolean tunnelActive;
    public int startId;
    /**
     * The start id of the last command that was not ignored. onRevoke passes it on, because the
     * system revoke callback has no start id of its own.
     */
    public int revokeStartId;
    public boolean bound;
    public boolean hevEnabled;
    /**
     * Starts as the service itself. startForegroundNotification replaces it with a locale-wrapped
     * context, and all notification strings come from it.
     */
    public Context localizedContext;
    public volatile NetworkWatcher networkCallback;
    public volatile boolean hotspotProxy;
    public volatile TetherReceiver tetherReceiver;
    /**
     * Addresses chosen for the hotspot proxy at the last startCore. The list is empty when the
     * proxy is off or none were found.
     */
    public List hotspotAddresses;
    /**
     * Guards the rewrite of the shared log file in buildConfig.
     */
    public static final Object logLock = new Object();

    public BpVpnService() {
        ServiceJob uiSupplier = new ServiceJob(this, 2);
        // The UiController is built only on the first ui() call, not during construction.
        this.uiLazy = new LazyValue(uiSupplier);
        this.localizedContext = this;
        this.healthCheck = new HealthCheckRunnable(1, this);
        this.hotspotAddresses = NoItems.LIST;
        this.retryTask = new ServiceRunnable(this, 2);
    }

    // Bits of "flags" mark the optional arguments that fall back to their defaults.
    public static void connect(BpVpnService service, String config, int startId, boolean keepBlocked, String server, String logLine, ConnectListener listener, String toastText, int flags) {
        // Runs on the executor thread. A null config means a stop. Otherwise the method reuses or
        // rebuilds the tunnel, starts the core, and reports CONNECTED. Any exception ends either
        // in the blocked state or in a full stop, depending on whether a tunnel was already up or
        // keepBlocked was set.
        final String error;
        if ((flags & 0x4) != 0) {
            keepBlocked = false;
        }
        if ((flags & 0x8) != 0) {
            server = null;
        }
        if ((flags & 0x10) != 0) {
            logLine = null;
        }
        if ((flags & 0x20) != 0) {
            listener = null;
        }
        if ((flags & 0x40) != 0) {
            toastText = null;
        }
        UiController ui = service.ui();
        // The same UI task is posted by every stop path before the state changes.
        ui.handler.post(new UiRunnable(ui, 1));
        // A null config is treated as a disconnect. The core and tunnel are stopped, and
        // DISCONNECTED is posted with this start id.
        if (config == null) {
            service.stopCore(true);
            service.postFinalStatus(new VpnStatus(VpnState.DISCONNECTED, null, null, null, 30), startId);
            return;
        }
        // Recorded before anything changes, so the error path knows whether a working tunnel
        // existed before this attempt.
        boolean hadTunnel = service.tunnel != null;
        BpVpnService.instance = service;
        StatusBus.post(new VpnStatus(VpnState.CONNECTING, null, null, null, 30));
        try {
            ActiveService.current = service;
            TunnelSpec spec = new TunnelSpec(service.readExcludedApps());
            ParcelFileDescriptor parcelFileDescriptor = service.tunnel;
            // An unchanged excluded-app list keeps the existing tunnel. Only the core is stopped,
            // and it is restarted on the same fd.
            if (parcelFileDescriptor != null && spec.equals(service.lastConfig)) {
                service.stopCore(false);
            } else {
                // The new tunnel is established before the old descriptor is closed. If
                // establishTunnel throws, the old tunnel and lastConfig stay in place for the
                // error path.
                ParcelFileDescriptor established = service.establishTunnel(spec);
                service.stopCore(false);
                if (parcelFileDescriptor != null) {
                    try {
                        parcelFileDescriptor.close();
                    } catch (Throwable ignored) {
                    }
                }
                service.tunnel = established;
                service.lastConfig = spec;
                parcelFileDescriptor = established;
            }
            // The result records whether per-app process lookup is active. It is also passed to
            // HevTunnel.start.
            boolean finderActive = ProcessFinder.INSTANCE.register(service, spec.excludedApps);
            service.hevEnabled = finderActive;
            service.dnsDomain = ServerInfo.hostOf(config);
            ServerEndpoint endpoint = ServerInfo.current(service);
            service.outboundAddress = endpoint != null ? endpoint.address : null;
            DnsResolution resolution = XrayCore.INSTANCE.resolveServers(service, service.dnsDomain);
            // hev-socks5-tunnel is used only when its library loaded without error. Otherwise
            // hevConfig stays null and Xray reads the TUN fd itself.
            boolean hevLoaded = HevTunnel.loadError.getValue() == null;
            HevSocksConfig hevConfig = hevLoaded ? new HevSocksConfig() : null;
            // Set before startCore so the value is in place even if the start throws.
            service.activeConfig = config;
            service.startCore(config, parcelFileDescriptor.getFd(), hevConfig);
            if (hevConfig != null) {
                // hev gets the same TUN fd and a YAML config written to no-backup storage.
                // stopCore deletes that file.
                HevTunnel.start(new File(service.getNoBackupFilesDir(), "hev.yml"), hevConfig.toYaml(), parcelFileDescriptor.getFd(), finderActive);
            }
            service.setDnsResolution(resolution, null);
            service.watchNetwork();
            // With the hotspot proxy off, the retry task and any tether receiver from an earlier
            // session are removed, so no stale hotspot work survives.
            if (service.hotspotProxy) {
                service.watchTethering();
            } else {
                service.mainHandler.removeCallbacks(service.retryTask);
                TetherReceiver receiver = service.tetherReceiver;
                if (receiver != null) {
                    service.tetherReceiver = null;
                    try {
                        service.unregisterReceiver(receiver);
                    } catch (Throwable ignored) {
                    }
                }
            }
            Handler handler = service.mainHandler;
            HealthCheckRunnable check = service.healthCheck;
            // Removing before posting keeps only one pending health check, which first runs 15
            // seconds after each successful connect.
            handler.removeCallbacks(check);
            handler.postDelayed(check, 15000L);
            if (listener != null) {
                listener.onConnected();
            }
            // CONNECTED carries the current wall-clock time and the server.
            StatusBus.post(new VpnStatus(VpnState.CONNECTED, null, System.currentTimeMillis(), server, 10));
            if (logLine != null) {
                AppUtils.log(service, logLine);
            }
            UiController ui2 = service.ui();
            // The second argument is true when server or toastText was given.
            ui2.handler.post(new ConnectedUiRunnable(ui2, server != null || toastText != null, toastText));
            try {
                // Widget, post-connect and probe failures are swallowed, so the connection already
                // reported as CONNECTED is not undone by them.
                StateWidgets.update(service);
            } catch (Throwable ignored) {
            }
            service.mainHandler.post(new ServiceRunnable(service, 0));
            try {
                PostConnectTasks.run(service);
            } catch (Throwable ignored) {
            }
            ConnectivityProbe.start(service);
        } catch (Exception e) {
            // Falls back to the exception class name, so the status and log always get a non-null
            // message.
            if (e.getMessage() != null) {
                error = e.getMessage();
            } else {
                error = e.getClass().getSimpleName();
            }
            // If a tunnel had been up before, or keepBlocked asked for it, and a tunnel descriptor still
            // exists, the tunnel is kept open with no core behind it. Otherwise everything is torn
            // down and ERROR is posted.
            if ((hadTunnel || keepBlocked) && service.tunnel != null) {
                service.blockAfterError(error);
            } else {
                service.stopCore(true);
                service.postFinalStatus(new VpnStatus(VpnState.ERROR, error, null, null, 28), startId);
            }
        }
    }

    /**
     * Binding is done at most once. bound records whether bindService succeeded, and onDestroy
     * unbinds only then.
     */
    public final void bindSelf() {
        if (this.bound) {
            return;
        }
        Intent intent = new Intent(VpnService.SERVICE_INTERFACE).setClass(this, BpVpnService.class);
        this.bound = bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Stops the core and the watchers but leaves the tunnel descriptor open. Routes still point
     * into the TUN while nothing reads it, which is the blocked state named in the log line. Only
     * Connect or Disconnect leaves this state.
     */
    public final void blockAfterError(String error) {
        UiController ui = ui();
        ui.handler.post(new UiRunnable(ui, 1));
        stopCore(false);
        stopWatchers();
        this.dnsAnswer = null;
        this.outboundAddress = null;
        // The error text goes through LogRedactor before it is written to the log.
        AppUtils.log(this, "VPN stopped: " + LogRedactor.redact(error) + "; internet blocked until Connect or Disconnect");
        StatusBus.post(new VpnStatus(VpnState.ERROR, error, null, null, 20));
        try {
            StateWidgets.update(this);
        } catch (Throwable ignored) {
        }
        ServiceRunnable task = new ServiceRunnable(this, 1);
        this.mainHandler.post(task);
    }

    public final Notification buildNotification(NotificationState state) {
        // Tapping the notification opens MainActivity.
        PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // The "notification" extra lets onStartCommand tell this Disconnect apart from others and
        // ignore it while the device is locked.
        PendingIntent disconnect = PendingIntent.getService(this, 1, new Intent(this, BpVpnService.class).setAction("com.garmeza.app.action.DISCONNECT").putExtra("notification", true), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, "vpn").setSmallIcon(R.drawable.ic_notification);
        // Ordinal 0 maps to the connecting text, 1 to connected and 2 to blocked. Any other
        // ordinal reaches Errors.noBranchMatched.
        int ordinal = state.ordinal();
        int stringRes;
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    Errors.noBranchMatched();
                    return null;
                }
                stringRes = R.string.notification_blocked;
            } else {
                stringRes = R.string.notification_connected;
            }
        } else {
            stringRes = R.string.notification_connecting;
        }
        builder.setContentTitle(this.localizedContext.getString(stringRes)).setContentIntent(openApp).setOngoing(true);
        // Only the blocked notification explains the state and offers a Connect action, which
        // starts the service with the CONNECT action.
        if (state == NotificationState.BLOCKED) {
            PendingIntent connect = PendingIntent.getService(this, 2, new Intent(this, BpVpnService.class).setAction("com.garmeza.app.action.CONNECT"), PendingIntent.FLAG_IMMUTABLE);
            builder.setContentText(this.localizedContext.getString(R.string.notification_blocked_text)).addAction(new Notification.Action.Builder(null, this.localizedContext.getString(R.string.notification_connect), connect).build());
        }
        Notification.Action.Builder disconnectAction = new Notification.Action.Builder(null, this.localizedContext.getString(R.string.notification_disconnect), disconnect);
        // On API 31 and later, the Disconnect action is marked to need device authentication.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            NotificationApi31.requireAuthentication(disconnectAction);
        }
        return builder.addAction(disconnectAction.build()).build();
    }

    /**
     * Clears the widgets first, reports DISCONNECTING, then does a full stop and posts
     * DISCONNECTED for the given start id.
     */
    public final void disconnect(int startId) {
        try {
            StateWidgets.reset(this);
        } catch (Throwable ignored) {
        }
        StatusBus.post(new VpnStatus(VpnState.DISCONNECTING, null, null, null, 30));
        stopCore(true);
        postFinalStatus(new VpnStatus(VpnState.DISCONNECTED, null, null, null, 30), startId);
    }

    public final ParcelFileDescriptor establishTunnel(TunnelSpec spec) {
        // A /30 IPv4 address and a /126 IPv6 address with default routes for both families send
        // all traffic into the TUN. The MTU is 1500.
        VpnService.Builder builder = new VpnService.Builder().setSession("VPN").setMtu(1500).addAddress("172.19.0.1", 30).addRoute("0.0.0.0", 0);
        builder.addAddress("fdfe:dcba:9876::1", 126).addRoute("::", 0);
        for (String app : (List<String>) spec.excludedApps) {
            // The app's own package is never added. Each disallowed package is added on its own,
            // so one that fails, such as an uninstalled package, does not stop the rest.
            if (!Lang.same(app, getPackageName())) {
                try {
                    builder.addDisallowedApplication(app);
                } catch (Throwable ignored) {
                }
            }
        }
        builder.addDnsServer("1.1.1.1");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29 and later, the VPN network is marked as not metered.
            VpnApiCompat.setUnmetered(builder);
        }
        ParcelFileDescriptor establish = builder.establish();
        // establish() returns null when the app is not prepared for VPN or its permission was
        // revoked. That case is reported with the "vpn_error:permission" code.
        if (establish == null) {
            Errors.fail("vpn_error:permission");
            return null;
        }
        return establish;
    }

    public final List readExcludedApps() throws InterruptedException {
        // The setting holds a JSON array of package names. An unreadable array gives an empty
        // list, and empty or missing entries are skipped. For example, ["a","",5] yields [a, 5],
        // because optString turns the number into text.
        String value = readSetting("vpn_excluded_apps");
        if (value != null) {
            Object parsed;
            try {
                parsed = new JSONArray(value);
            } catch (Throwable e) {
                parsed = new Failure(e);
            }
            // A parse failure is folded to null, so bad JSON falls through to the empty list
            // rather than throwing.
            JSONArray jSONArray = (JSONArray) (parsed instanceof Failure ? null : parsed);
            if (jSONArray != null) {
                Iterable indices = AppUtils.until(0, jSONArray.length());
                ArrayList arrayList = new ArrayList();
                Iterator iterator = indices.iterator();
                while (iterator.hasNext()) {
                    String optString = jSONArray.optString(((IntCursor) iterator).nextInt());
                    if (optString.length() <= 0) {
                        optString = null;
                    }
                    if (optString != null) {
                        arrayList.add(optString);
                    }
                }
                return arrayList;
            }
        }
        // Also used when the setting is absent.
        return NoItems.LIST;
    }

    /**
     * The status is posted at once. The StopRunnable carrying the start id runs later on the main
     * thread.
     */
    public final void postFinalStatus(VpnStatus state, int startId) {
        StatusBus.post(state);
        StopRunnable task = new StopRunnable(startId, this, 2);
        this.mainHandler.post(task);
    }

    public final UiController ui() {
        return (UiController) this.uiLazy.getValue();
    }

    public final void setDnsResolution(DnsResolution resolved, String network) {
        this.dnsAnswer = resolved;
        this.dnsTime = SystemClock.elapsedRealtime();
        boolean answered = resolved.answered;
        // For example, an answered lookup on network "wifi" logs "(answered, wifi)", and an
        // unanswered one with no network logs "(no DNS answered, using the first)".
        String detail = (answered ? "answered" : "no DNS answered, using the first") + (network != null ? ", ".concat(network) : "");
        AppUtils.log(this, "DNS for server names: " + resolved.servers + " (" + detail + ")");
    }

    public final void runOnExecutor(ServiceTask targetRunnable) {
        // All executor work goes through this wrapper, so it shares the executor's one-at-a-time
        // order.
        TaskRunnable task = new TaskRunnable(1, targetRunnable);
        this.executor.execute(task);
    }

    // Retries twice, half a second apart, before giving up.
    public final String readSetting(String name) throws InterruptedException {
        // The setting is read up to three times, with a 500 ms sleep before each retry. A value,
        // including null, is returned as soon as a read succeeds. If all three fail, the last
        // error is wrapped in IllegalStateException. The sleep can throw InterruptedException.
        Object syncRead;
        try {
            syncRead = new SettingsStore(this).get(name);
        } catch (Throwable e) {
            syncRead = new Failure(e);
        }
        for (int i = 0; i < 2; i++) {
            if (!(syncRead instanceof Failure)) {
                return (String) syncRead;
            }
            Thread.sleep(500L);
            try {
                syncRead = new SettingsStore(this).get(name);
            } catch (Throwable e) {
                syncRead = new Failure(e);
            }
        }
        // Reached only when the third read was made. A successful third read falls through and is
        // returned.
        Throwable error = Results.exceptionOf(syncRead);
        if (error != null) {
            throw new IllegalStateException("vpn settings are not readable", error);
        }
        return (String) syncRead;
    }

    /**
     * Starts the Xray core for the given config. When the hotspot proxy is on, usable addresses
     * exist and the stored account is valid, it tries a start with hotspot inbounds first. If that
     * start fails, it stops the core and starts again without them, so a bad hotspot setup never
     * blocks the VPN itself.
     */
    public final void startCore(String config, int tunFd, HevSocksConfig hevConfig) {
        HotspotAccount portAccount;
        // Cleared before the start. It is filled again only after a successful start with the
        // hotspot proxy.
        HotspotProxy.activeAddresses = NoItems.LIST;
        // Only the exact text "on" enables the proxy. A failed read counts as off.
        this.hotspotProxy = Lang.same(readSettingOrNull("vpn_hotspot_proxy"), "on");
        List hotspotAddresses = NoItems.LIST;
        if (this.hotspotProxy) {
            hotspotAddresses = HotspotProxy.filterUsable(HotspotProxy.findAddresses(this));
        }
        this.hotspotAddresses = hotspotAddresses;
        HotspotAccount account = null;
        if (!hotspotAddresses.isEmpty()) {
            String accountJson = readSettingOrNull("vpn_hotspot_account");
            if (accountJson != null) {
                Object json;
                try {
                    json = new JSONObject(accountJson);
                } catch (Throwable e) {
                    json = new Failure(e);
                }
                JSONObject jsonObject = (JSONObject) (json instanceof Failure ? null : json);
                if (jsonObject != null) {
                    // The account is accepted only with a port from 1024 to 65535 and a user and
                    // password that both match HotspotProxy.credentialPattern. For example, port
                    // 80 or a missing port (read as 0) leaves account null.
                    int port = jsonObject.optInt("port", 0);
                    String user = jsonObject.optString("user");
                    String pass = jsonObject.optString("pass");
                    if (port >= 1024 && port <= 65535) {
                        TextPattern credentialPattern = HotspotProxy.credentialPattern;
                        if (credentialPattern.matches(user)) {
                            if (credentialPattern.matches(pass)) {
                                account = new HotspotAccount(port, user, pass);
                            }
                        }
                    }
                }
            }
            portAccount = account;
        } else {
            portAccount = null;
        }
        // Without a valid account, the core starts with no hotspot inbounds. The log line is
        // written only when addresses were found, to say the proxy was skipped.
        if (portAccount == null) {
            XrayCore.start(buildConfig(config, tunFd, hevConfig, null));
            if (!this.hotspotAddresses.isEmpty()) {
                AppUtils.log(this, "hotspot proxy: no valid port and password, not started");
                return;
            }
            return;
        }
        // Password auth on the hotspot inbounds is used only when this setting is exactly "on".
        boolean useAuth = Lang.same(readSettingOrNull("vpn_hotspot_auth"), "on");
        Object started = Done.INSTANCE;
        try {
            XrayCore.start(buildConfig(config, tunFd, hevConfig, new HotspotSetup(this.hotspotAddresses, portAccount, useAuth)));
        } catch (Throwable e) {
            started = new Failure(e);
        }
        Throwable error = Results.exceptionOf(started);
        if (error == null) {
            Iterable iterable = this.hotspotAddresses;
            // Publishes the IPs in use only after the core accepted the hotspot config.
            ArrayList ipAddresses = new ArrayList(CollectionSize.of(iterable));
            Iterator iterator = iterable.iterator();
            while (iterator.hasNext()) {
                ipAddresses.add(((HotspotAddress) iterator.next()).ip);
            }
            HotspotProxy.activeAddresses = ipAddresses;
            // For example, two addresses with auth on log "hotspot proxy: on (2 address,
            // password)".
            AppUtils.log(this, "hotspot proxy: on (" + this.hotspotAddresses.size() + " address, " + (useAuth ? "password" : "no password") + ")");
            return;
        }
        try {
            // Stops any partly started core before the plain config is started. An error from this
            // second start is not caught here and reaches connect.
            XrayCore.call("stopXray", null);
        } catch (Throwable ignored) {
        }
        XrayCore.start(buildConfig(config, tunFd, hevConfig, null));
        String message = error.getMessage();
        AppUtils.log(this, "hotspot proxy: core did not start with it, started without: " + LogRedactor.redact(message == null ? error.getClass().getSimpleName() : message));
    }

    public final void startForegroundNotification() {
        // The locale-wrapped context must exist before the channel name and notification texts are
        // read.
        this.localizedContext = LocaleContext.wrap(this);
        // Creating a channel that already exists does not reset what the user changed.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("vpn", this.localizedContext.getString(R.string.notification_channel_vpn), NotificationManager.IMPORTANCE_LOW));
        Notification notification = buildNotification(NotificationState.CONNECTING);
        // API 34 and later need a typed foreground start, done through VpnApiCompat. Earlier
        // versions use startForeground with id 1, the same id onDestroy cancels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            VpnApiCompat.startForegroundTyped(this, notification);
            return;
        }
        startForeground(1, notification);
    }

    /**
     * Each step is guarded on its own, so one failing step does not skip the rest. The order is:
     * hev, its config file, the Xray core, the process finder, then the DNS cache. With full
     * true, it also clears UI and connection state, stops the watchers and closes the tunnel.
     */
    public final void stopCore(boolean full) {
        HotspotProxy.activeAddresses = NoItems.LIST;
        try {
            HevTunnel.stop();
        } catch (Throwable ignored) {
        }
        try {
            new File(getNoBackupFilesDir(), "hev.yml").delete();
        } catch (Throwable ignored) {
        }
        try {
            XrayCore.call("stopXray", null);
        } catch (Throwable ignored) {
        }
        try {
            LibXray.registerProcessFinder(null, 0L);
        } catch (Throwable ignored) {
        }
        ProcessFinder.owner = null;
        ProcessFinder.packages = NoEntries.SET;
        try {
            // Holds the XrayCore monitor while dnsReady, dnsCache and the library DNS state are
            // reset, so code locking on XrayCore sees all three change together.
            synchronized (XrayCore.INSTANCE) {
                XrayCore.dnsReady = false;
                XrayCore.dnsCache = null;
                LibXray.resetDNS();
            }
        } catch (Throwable ignored) {
        }
        // false keeps the tunnel, lastConfig and watchers. connect uses that when it restarts the
        // core on an existing tunnel, and blockAfterError uses it to keep traffic blocked.
        if (full) {
            UiController ui = ui();
            ui.handler.post(new UiRunnable(ui, 1));
            this.activeConfig = null;
            stopWatchers();
            this.dnsAnswer = null;
            this.outboundAddress = null;
            try {
                ParcelFileDescriptor parcelFileDescriptor = this.tunnel;
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (Throwable ignored) {
            }
            // The fields are cleared even if close threw, so no path reuses a descriptor that may
            // be closed.
            this.tunnel = null;
            this.lastConfig = null;
        }
        try {
            AppUtils.onStopped(this);
        } catch (Throwable ignored) {
        }
    }

    @Override // android.net.VpnService, android.app.Service
    public final void onDestroy() {
        // Stops the watchers on the main thread at once. Teardown that touches the core is queued
        // on the executor.
        stopWatchers();
        if (this.bound) {
            this.bound = false;
            try {
                unbindService(this.serviceConnection);
            } catch (Throwable ignored) {
            }
        }
        // shutdown() still runs this already queued job and any job before it, but takes no new
        // ones. The UI executor is stopped with shutdownNow instead.
        runOnExecutor(new ServiceJob(this, 1));
        this.executor.shutdown();
        UiController ui = ui();
        ui.handler.post(new UiRunnable(ui, 1));
        ui.executor.shutdownNow();
        if (ActiveService.current == this) {
            ActiveService.current = null;
        }
        BpVpnService current = BpVpnService.instance;
        // Another instance may already own notification id 1. It is cancelled only when none is
        // set or this one is.
        if (current == null || current == this) {
            try {
                getSystemService(NotificationManager.class).cancel(1);
            } catch (Throwable ignored) {
            }
        }
        super.onDestroy();
    }

    @Override // android.net.VpnService
    public final void onRevoke() {
        // The system gives no start id here, so the last one recorded in onStartCommand is used.
        int id = this.revokeStartId;
        runOnExecutor(new StartIdJob(this, id, 1));
    }

    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_STICKY. After the process is killed, the
        // system may restart the service with a null intent.
        this.startId = startId;
        boolean keepBlocked = false;
        if (Lang.same(intent != null ? intent.getAction() : null, "com.garmeza.app.action.DISCONNECT")) {
            // Only the Disconnect action from the notification checks the lock screen. If
            // KeyguardManager throws, the device is treated as unlocked and the disconnect goes
            // ahead.
            if (intent.getBooleanExtra("notification", false)) {
                Object locked;
                try {
                    KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
                    locked = keyguardManager != null && keyguardManager.isDeviceLocked();
                } catch (Throwable e) {
                    locked = new Failure(e);
                }
                if ((Boolean) (locked instanceof Failure ? Boolean.FALSE : locked)) {
                    AppUtils.log(this, "Disconnect from the notification ignored: the phone is locked");
                    // An ignored disconnect does not update revokeStartId, so a later revoke still
                    // uses the start id of the last accepted command.
                    return START_STICKY;
                }
            }
            this.revokeStartId = startId;
            runOnExecutor(new StartIdJob(this, startId, 2));
        } else {
            this.revokeStartId = startId;
            Object shown;
            try {
                // A failure to go foreground is only logged. The connect job is queued anyway.
                startForegroundNotification();
                shown = Done.INSTANCE;
            } catch (Throwable e) {
                shown = new Failure(e);
            }
            Throwable error = Results.exceptionOf(shown);
            if (error != null) {
                AppUtils.log(this, "VPN notification not shown: ".concat(error.getClass().getSimpleName()));
            }
            String config = null;
            // Ids start above 0, so 0, a missing extra or a null intent reads no config. Then config
            // stays null and the job is a stop, except for the blocked notification's Connect,
            // which carries no id and reconnects with the config the core last ran. For example,
            // with pending ids 3, 4 and 5 and an intent carrying 4, config is entry 4, entries 3 and
            // 4 are removed, and 5 remains.
            long configId = intent != null ? intent.getLongExtra("config", 0L) : 0L;
            if (configId > 0) {
                config = pendingConfigs.get(configId);
                pendingConfigs.headMap(configId, true).clear();
            } else if (intent != null && Lang.same(intent.getAction(), "com.garmeza.app.action.CONNECT")) {
                config = this.activeConfig;
            }
            // The flag is true for a sticky restart (null intent), a start with the
            // VpnService.SERVICE_INTERFACE action, or an intent with "resumed" set.
            if (intent == null || Lang.same(intent.getAction(), VpnService.SERVICE_INTERFACE) || intent.getBooleanExtra("resumed", false)) {
                keepBlocked = true;
            }
            runOnExecutor(new ConnectJob(config, this, startId, keepBlocked));
        }
        return START_STICKY;
    }

    public final void stopWatchers() {
        // Each reference is nulled before it is unregistered, so calling this again does nothing.
        // Unregister errors are swallowed.
        this.tunnelActive = false;
        this.mainHandler.removeCallbacks(this.healthCheck);
        this.mainHandler.removeCallbacks(this.retryTask);
        TetherReceiver receiver = this.tetherReceiver;
        if (receiver != null) {
            this.tetherReceiver = null;
            try {
                unregisterReceiver(receiver);
            } catch (Throwable ignored) {
            }
        }
        NetworkWatcher watcher = this.networkCallback;
        if (watcher != null) {
            this.networkCallback = null;
            try {
                ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
                if (connectivityManager != null) {
                    connectivityManager.unregisterNetworkCallback(watcher);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reads a setting once, with no retries. A failed read gives null, the same as a missing
     * value.
     */
    public final String readSettingOrNull(String key) {
        Object syncRead;
        try {
            syncRead = new SettingsStore(this).get(key);
        } catch (Throwable e) {
            syncRead = new Failure(e);
        }
        return (String) (syncRead instanceof Failure ? null : syncRead);
    }

    public final void watchNetwork() {
        // The flag is raised on every call, but the callback is registered only once.
        // networkCallback is set only after a successful registration, so a failed attempt is
        // tried again on the next connect.
        this.tunnelActive = true;
        if (this.networkCallback != null) {
            return;
        }
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        if (connectivityManager != null) {
            final NetworkWatcher watcher = new NetworkWatcher(this);
            // The callback follows networks with internet access other than VPNs.
            NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
            Object result = Done.INSTANCE;
            try {
                connectivityManager.registerNetworkCallback(request, watcher);
            } catch (Throwable e) {
                result = new Failure(e);
            }
            if (!(result instanceof Failure)) {
                this.networkCallback = watcher;
            }
        }
    }

    public final void watchTethering() {
        if (this.tetherReceiver != null) {
            return;
        }
        final TetherReceiver receiver = new TetherReceiver(this);
        // Set before registering, so a second call returns early. It is cleared again if
        // registration fails.
        this.tetherReceiver = receiver;
        Object result = Done.INSTANCE;
        try {
            // Listens for the tethering state broadcast. On API 33 and later, receivers must be
            // registered with an explicit export flag.
            IntentFilter filter = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, RECEIVER_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
        } catch (Throwable e) {
            result = new Failure(e);
        }
        Throwable e = Results.exceptionOf(result);
        if (e != null) {
            this.tetherReceiver = null;
            AppUtils.log(this, "hotspot proxy: tethering not watched (" + e.getClass().getSimpleName() + ")");
        }
    }

    /**
     * Turns the base config JSON into the text passed to the core. It first installs the bundled
     * xray assets and trims the log file. Then it rewrites inbounds, env, log and policy, merges
     * the optional Russia-direct, ad-block and hotspot sections, and returns the result. Any
     * failure is rethrown unchanged through rethrowUnchecked.
     */
    public final String buildConfig(String baseConfigJson, int tunFd, HevSocksConfig hevConfig, HotspotSetup hotspot) {
        try {
            File xrayDir = new File(getFilesDir(), "xray");
            xrayDir.mkdirs();
            // The package's lastUpdateTime serves as the install stamp. A stored stamp that
            // differs, or cannot be read, makes every asset copy again.
            String installStamp = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime);
            File stampFile = new File(xrayDir, "installed");
            Object stored;
            try {
                stored = FileText.read(stampFile);
            } catch (Throwable e) {
                stored = new Failure(e);
            }
            boolean upToDate = Lang.same(stored instanceof Failure ? null : stored, installStamp);
            String[] assetNames = getAssets().list("xray");
            if (assetNames == null) {
                assetNames = new String[0];
            }
            int assetCount = assetNames.length;
            for (int index = 0; index < assetCount; index++) {
                String assetName = assetNames[index];
                File target = new File(xrayDir, assetName);
                // Copy assets again after an app update or when a file is missing.
                if (!target.exists() || !upToDate) {
                    // Each asset is copied to a .tmp file and then renamed, so a copy that stops
                    // partway never leaves a partial file under the real name.
                    File temp = new File(xrayDir, assetName + ".tmp");
                    InputStream input = getAssets().open("xray/" + assetName);
                    try {
                        FileOutputStream output = new FileOutputStream(temp);
                        try {
                            StreamCopy.copy(input, output);
                        } catch (Throwable copyError) {
                            AppUtils.closeFinally(output, copyError);
                            throw copyError;
                        }
                        output.close();
                    } catch (Throwable openError) {
                        AppUtils.closeFinally(input, openError);
                        throw openError;
                    }
                    input.close();
                    if (!temp.renameTo(target)) {
                        Errors.fail("geo file install failed");
                        return null;
                    }
                }
            }
            // The stamp is written only after every asset was copied. If the copy is interrupted,
            // the assets are copied again on the next run.
            if (!upToDate) {
                FileText.write(stampFile, installStamp);
            }
            File logFile = AppUtils.logFile(this);
            synchronized (logLock) {
                // The log file is rewritten with its trimmed content under logLock, so two builds
                // never rewrite it at the same time.
                FileText.write(logFile, AppUtils.trimmed(logFile));
            }
            JSONObject root = new JSONObject(baseConfigJson);
            JSONArray inbounds = root.optJSONArray("inbounds");
            Object sniffing;
            JSONObject firstInbound;
            // The first inbound's sniffing block is read before any inbound is replaced, so the
            // hotspot inbounds below can copy it.
            if (inbounds != null && (firstInbound = inbounds.optJSONObject(0)) != null) {
                sniffing = firstInbound.opt("sniffing");
            } else {
                sniffing = null;
            }
            JSONObject env = new JSONObject().put("xray.location.asset", xrayDir.getAbsolutePath()).put("xray.location.cert", xrayDir.getAbsolutePath());
            if (hevConfig == null) {
                // Without hev, Xray takes the TUN fd through env. With hev, the fd goes to
                // HevTunnel, and Xray gets only a local SOCKS inbound.
                env.put("xray.tun.fd", String.valueOf(tunFd));
            } else {
                // hev-socks5-tunnel feeds the TUN into a local SOCKS inbound that replaces the original ones.
                JSONObject baseInbound = root.getJSONArray("inbounds").getJSONObject(0);
                JSONArray socksInbounds = new JSONArray();
                String tag = baseInbound.optString("tag");
                Object baseSniffing = baseInbound.opt("sniffing");
                JSONObject socksInbound = new JSONObject().put("tag", tag).put("listen", "127.0.0.1").put("port", hevConfig.port).put("protocol", "socks").put("settings", new JSONObject().put("auth", "password").put("accounts", new JSONArray().put(new JSONObject().put("user", hevConfig.user).put("pass", hevConfig.pass))).put("udp", true).put("ip", "127.0.0.1"));
                if (baseSniffing != null) {
                    socksInbound.put("sniffing", baseSniffing);
                }
                root.put("inbounds", socksInbounds.put(socksInbound));
            }
            root.put("env", env);
            // Any logging section in the base config is replaced. Access logs are off, and
            // warnings go to the app's log file.
            root.put("log", new JSONObject().put("loglevel", "warning").put("access", "none").put("error", logFile.getAbsolutePath()));
            // A default level-0 policy with uplinkOnly and downlinkOnly of 5 is added only when
            // the config has no policy of its own.
            if (!root.has("policy")) {
                JSONObject level0 = new JSONObject().put("uplinkOnly", 5).put("downlinkOnly", 5);
                root.put("policy", new JSONObject().put("levels", new JSONObject().put("0", level0)));
            }
            String tunnelKind;
            if (hevConfig != null) {
                tunnelKind = "hev-socks5-tunnel";
            } else {
                Throwable loadError = (Throwable) HevTunnel.loadError.getValue();
                if (loadError != null) {
                    tunnelKind = "Xray TUN (hev not loaded: " + loadError.getClass().getSimpleName() + ")";
                } else {
                    tunnelKind = "Xray TUN";
                }
            }
            AppUtils.log(this, "tunnel: ".concat(tunnelKind));
            // _appNotes is removed so the core never sees it. Each non-empty note is written to
            // the app log.
            Object appNotes = root.remove("_appNotes");
            JSONArray notes = appNotes instanceof JSONArray ? (JSONArray) appNotes : null;
            if (notes != null) {
                int noteCount = notes.length();
                for (int i = 0; i < noteCount; i++) {
                    String note = notes.optString(i);
                    if (note.length() <= 0) {
                        note = null;
                    }
                    if (note != null) {
                        AppUtils.log(this, note);
                    }
                }
            }
            // _russiaDirect is removed even when the setting is off, so the core never gets this
            // key. Its rules and outbounds are merged only when vpn_russia_direct is "on" and both
            // arrays exist.
            Object russiaDirect = root.remove("_russiaDirect");
            JSONObject direct = russiaDirect instanceof JSONObject ? (JSONObject) russiaDirect : null;
            if (direct != null && Lang.same(readSetting("vpn_russia_direct"), "on")) {
                JSONArray directRules = direct.optJSONArray("rules");
                if (directRules != null) {
                    JSONArray directOutbounds = direct.optJSONArray("outbounds");
                    if (directOutbounds != null) {
                        int fromEnd = direct.optInt("fromEnd", -1);
                        JSONObject routing = root.optJSONObject("routing");
                        if (routing == null) {
                            routing = new JSONObject();
                            root.put("routing", routing);
                        }
                        JSONArray oldRules = routing.optJSONArray("rules");
                        if (oldRules == null) {
                            oldRules = new JSONArray();
                        }
                        // The extra rules go in "fromEnd" places before the end of the existing ones.
                        int insertAt = (fromEnd >= 0 && fromEnd <= oldRules.length()) ? oldRules.length() - fromEnd : oldRules.length();
                        JSONArray merged = new JSONArray();
                        for (int i = 0; i < insertAt; i++) {
                            merged.put(oldRules.get(i));
                        }
                        int directCount = directRules.length();
                        for (int i = 0; i < directCount; i++) {
                            merged.put(directRules.get(i));
                        }
                        int oldCount = oldRules.length();
                        for (int i = insertAt; i < oldCount; i++) {
                            merged.put(oldRules.get(i));
                        }
                        routing.put("rules", merged);
                        JSONArray outbounds = root.optJSONArray("outbounds");
                        if (outbounds == null) {
                            outbounds = new JSONArray();
                            root.put("outbounds", outbounds);
                        }
                        // The direct outbounds are appended after the existing outbounds.
                        int outboundCount = directOutbounds.length();
                        for (int i = 0; i < outboundCount; i++) {
                            outbounds.put(directOutbounds.get(i));
                        }
                    }
                }
            }
            // Adds a blackhole outbound and puts the ads rule before all existing rules. Xray
            // matches routing rules in order, so it wins over them.
            if (Lang.same(readSetting("vpn_block_ads"), "on")) {
                JSONArray outbounds = root.optJSONArray("outbounds");
                if (outbounds == null) {
                    outbounds = new JSONArray();
                    root.put("outbounds", outbounds);
                }
                outbounds.put(new JSONObject().put("tag", "_bp-block").put("protocol", "blackhole"));
                JSONObject routing = root.optJSONObject("routing");
                if (routing == null) {
                    routing = new JSONObject();
                    root.put("routing", routing);
                }
                JSONArray rules = new JSONArray().put(new JSONObject().put("type", "field").put("domain", new JSONArray().put("geosite:category-ads-all")).put("outboundTag", "_bp-block"));
                JSONArray oldRules = routing.optJSONArray("rules");
                if (oldRules == null) {
                    oldRules = new JSONArray();
                }
                int oldCount = oldRules.length();
                for (int i = 0; i < oldCount; i++) {
                    rules.put(oldRules.get(i));
                }
                routing.put("rules", rules);
            }
            // Adds one SOCKS inbound per hotspot address and keeps direct outbounds off the
            // private ranges and the hotspot addresses. It then puts the hotspot routing rules
            // ahead of all existing rules.
            if (hotspot != null) {
                List hotspotList = hotspot.addresses;
                HotspotAccount portAccount = hotspot.account;
                boolean useAuth = hotspot.auth;
                if (!hotspotList.isEmpty()) {
                    JSONArray hotspotInbounds = root.optJSONArray("inbounds");
                    Iterable iterable = hotspotList;
                    if (hotspotInbounds == null) {
                        hotspotInbounds = new JSONArray();
                        root.put("inbounds", hotspotInbounds);
                    }
                    JSONArray tags = new JSONArray();
                    int index = 0;
                    for (Object item : iterable) {
                        int nextIndex = index + 1;
                        // The counter is checked for overflow before it is used in a tag.
                        if (index < 0) {
                            Lang.indexOverflow();
                            throw null;
                        }
                        HotspotAddress address = (HotspotAddress) item;
                        // Tags are numbered from 0 in list order, for example _bp-hotspot-0 and
                        // _bp-hotspot-1. Every inbound uses the account's port and listens on its
                        // own address.
                        String tag = "_bp-hotspot-" + index;
                        tags.put(tag);
                        JSONObject inbound = new JSONObject().put("tag", tag).put("listen", address.ip).put("port", portAccount.port).put("protocol", "socks");
                        JSONObject settings;
                        if (useAuth) {
                            settings = new JSONObject().put("auth", "password").put("accounts", new JSONArray().put(new JSONObject().put("user", portAccount.user).put("pass", portAccount.pass))).put("udp", true);
                        } else {
                            settings = new JSONObject().put("auth", "noauth").put("udp", true);
                        }
                        JSONObject withSettings = inbound.put("settings", settings);
                        if (sniffing != null) {
                            withSettings.put("sniffing", sniffing);
                        }
                        hotspotInbounds.put(withSettings);
                        index = nextIndex;
                    }
                    JSONArray outbounds = root.optJSONArray("outbounds");
                    if (outbounds == null) {
                        outbounds = new JSONArray();
                        root.put("outbounds", outbounds);
                    }
                    ArrayList hostRoutes = new ArrayList(CollectionSize.of(iterable));
                    for (HotspotAddress address : (Iterable<HotspotAddress>) iterable) {
                        // Each address becomes a /32 entry. These entries are reused in the
                        // finalRules and in the routing rules below.
                        hostRoutes.add(address.ip.concat("/32"));
                    }
                    // Direct outbounds without a dialer proxy must not reach the hotspot network.
                    int outboundCount = outbounds.length();
                    for (int i = 0; i < outboundCount; i++) {
                        JSONObject outbound = outbounds.optJSONObject(i);
                        if (outbound != null) {
                            Set directProtocols = ArraySets.setOf(new String[]{"freedom", "direct"});
                            String protocol = outbound.optString("protocol");
                            String lowerCase = protocol.toLowerCase(Locale.ROOT);
                            if (directProtocols.contains(lowerCase)) {
                                JSONObject streamSettings = outbound.optJSONObject("streamSettings");
                                String dialerProxy;
                                JSONObject sockopt;
                                if (streamSettings != null && (sockopt = streamSettings.optJSONObject("sockopt")) != null) {
                                    dialerProxy = sockopt.optString("dialerProxy");
                                } else {
                                    dialerProxy = null;
                                }
                                // Only freedom or direct outbounds, matched without regard to
                                // case, that have no dialerProxy get the block rule. It is put
                                // before any finalRules they already have.
                                if (dialerProxy == null || dialerProxy.length() == 0) {
                                    JSONObject outboundSettings = outbound.optJSONObject("settings");
                                    if (outboundSettings == null) {
                                        outboundSettings = new JSONObject();
                                        outbound.put("settings", outboundSettings);
                                    }
                                    JSONArray finalRules = new JSONArray().put(new JSONObject().put("action", "block").put("ip", new JSONArray(CollectionOps.plus(HotspotProxy.privateRanges, hostRoutes))));
                                    JSONArray oldRules = outboundSettings.optJSONArray("finalRules");
                                    if (oldRules != null) {
                                        int oldCount = oldRules.length();
                                        for (int j = 0; j < oldCount; j++) {
                                            finalRules.put(oldRules.get(j));
                                        }
                                    }
                                    outboundSettings.put("finalRules", finalRules);
                                }
                            }
                        }
                    }
                    // A blackhole outbound named _bp-hotspot-block is added for the hotspot
                    // routing rules.
                    outbounds.put(new JSONObject().put("tag", "_bp-hotspot-block").put("protocol", "blackhole"));
                    JSONObject routing = root.optJSONObject("routing");
                    if (routing == null) {
                        routing = new JSONObject();
                        root.put("routing", routing);
                    }
                    JSONArray rules = new JSONArray();
                    ArrayList sourceExclusions = new ArrayList(CollectionSize.of(iterable));
                    for (HotspotAddress address : (Iterable<HotspotAddress>) iterable) {
                        int prefix = address.prefixLength;
                        Iterable octetTexts = TextSplit.split(address.ip, new char[]{'.'});
                        ArrayList octets = new ArrayList(CollectionSize.of(octetTexts));
                        for (String text : (Iterable<String>) octetTexts) {
                            // Integer.parseInt throws on a part that is not a number. Through the
                            // outer catch, that error leaves buildConfig.
                            octets.add(Integer.valueOf(Integer.parseInt(text)));
                        }
                        int size = octets.size();
                        int k = 0;
                        long ip = 0L;
                        while (k < size) {
                            Object octet = octets.get(k);
                            k++;
                            ip = ip << 8 | ((Number) octet).intValue();
                        }
                        // Network part of the address under its prefix length.
                        long network = ip & (prefix == 0 ? 0L : 4294967295L << 32 - prefix & 0xffffffffL);
                        // The network is formatted from the index range 3, 2, 1, 0 joined with
                        // dots. The prefix and a leading "!" are added to give the
                        // source-exclusion entry.
                        sourceExclusions.add("!".concat(CollectionOps.joinToString(new IntStepRange(3, 0, -1), ".", null, null, new OctetFormatter(network), 30) + "/" + prefix));
                    }
                    // Four rules for the hotspot inbound tags: source exclusions by network,
                    // source by host /32, destination IP by geoip:private plus the host /32s, and
                    // the localhost domain. Existing rules follow them.
                    JSONArray hotspotRules = rules.put(HotspotProxy.rule(tags, "source", sourceExclusions)).put(HotspotProxy.rule(tags, "source", hostRoutes))
                            .put(HotspotProxy.rule(tags, "ip", CollectionOps.plus(Lang.listOf("geoip:private"), hostRoutes)))
                            .put(HotspotProxy.rule(tags, "domain", Lang.listOf("domain:localhost")));
                    JSONArray oldRules = routing.optJSONArray("rules");
                    if (oldRules == null) {
                        oldRules = new JSONArray();
                    }
                    int oldCount = oldRules.length();
                    for (int i = 0; i < oldCount; i++) {
                        hotspotRules.put(oldRules.get(i));
                    }
                    routing.put("rules", hotspotRules);
                }
            }
            String result = root.toString();
            return result;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Throws the caught Throwable unchanged, checked or not, without wrapping it. The
     * RuntimeException return type only lets callers write "throw", and it is never actually
     * returned.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
