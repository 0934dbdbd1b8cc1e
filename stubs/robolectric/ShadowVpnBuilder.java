/*
 * STAND-IN for the parts of VpnService.Builder that need the phone: a Robolectric shadow (Robolectric
 * has none, and the framework's own code needs Android's libcore and the VPN system service). String
 * addresses go through InetAddress.getByName to the framework's InetAddress methods; an app that the
 * PackageManager does not know cannot be disallowed; establish() gives no tunnel without VPN consent,
 * else a read-write descriptor on a temporary file that stands for the TUN interface.
 */
import android.content.pm.PackageManager;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /* The config of the last tunnel established: what the system would have set up. */
    public static volatile VpnConfig lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return realBuilder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        BuilderReflector builder = reflector(BuilderReflector.class, realBuilder);
        builder.getService().getPackageManager().getPackageInfo(packageName, 0);
        VpnConfig config = builder.getConfig();
        if (config.disallowedApplications == null) {
            config.disallowedApplications = new ArrayList<>();
        }
        config.disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        BuilderReflector builder = reflector(BuilderReflector.class, realBuilder);
        if (VpnService.prepare(builder.getService()) != null) {
            return null;
        }
        VpnConfig config = builder.getConfig();
        config.addresses = new ArrayList<>(builder.getAddresses());
        config.routes = new ArrayList<>(builder.getRoutes());
        lastEstablished = config;
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @ForType(VpnService.Builder.class)
    interface BuilderReflector {
        @Accessor("mConfig")
        VpnConfig getConfig();

        @Accessor("mAddresses")
        List<LinkAddress> getAddresses();

        @Accessor("mRoutes")
        List<RouteInfo> getRoutes();

        @Accessor("this$0")
        VpnService getService();
    }
}
