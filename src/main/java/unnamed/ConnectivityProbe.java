/* After a connect, times a TCP connect to the proxy server, outside the VPN, and logs the result. */
package unnamed;

import com.garmeza.app.vpn.BpVpnService;

import java.net.InetSocketAddress;
import java.net.Socket;

public final class ConnectivityProbe {
    private ConnectivityProbe() {
    }

    public static void start(BpVpnService service) {
        // Keeps probe off the main thread: ServiceJob kind 4 calls probe on the UiController's
        // executor.
        service.ui().executor.execute(new TaskRunnable(1, new ServiceJob(service, 4)));
    }

    public static void probe(BpVpnService service) {
        // Null when this service is not the active one or its config had no server, and nothing is
        // logged then.
        ServerEndpoint server = ServerInfo.current(service);
        if (server == null) {
            return;
        }
        long started = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            // protect keeps the socket out of the VPN, so the time measures the direct path to the
            // server, not a path through the tunnel.
            service.protect(socket);
            // Gives up after 5000 ms; a timeout lands in the catch and is logged there.
            socket.connect(new InetSocketAddress(server.address, server.port), 5000);
            AppUtils.log(service, "server reached in " + (System.currentTimeMillis() - started) + " ms");
        } catch (Exception e) {
            // The message is redacted because it may carry the server's IP, and the class name is
            // logged when there is no message.
            AppUtils.log(service, "server not reached: " + LogRedactor.redact(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }
}
