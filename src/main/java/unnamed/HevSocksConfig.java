/* The local SOCKS endpoint between hev-socks5-tunnel and the core: a free loopback port and a random account. */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.Locale;

public final class HevSocksConfig {
    public final int port;
    public final String user;
    public final String pass;

    public HevSocksConfig() throws IOException {
        // Binding port 0 lets the system pick a free loopback port; the socket is closed again and
        // only its number is kept.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            this.port = socket.getLocalPort();
        }
        SecureRandom random = new SecureRandom();
        // %016x pads to 16 hex digits, so user is always 16 characters and pass is 32. For
        // example, nextLong 255 gives 00000000000000ff, and a negative long prints as its 16-digit
        // two's-complement form.
        this.user = String.format(Locale.ROOT, "%016x", random.nextLong());
        this.pass = String.format(Locale.ROOT, "%016x%016x", random.nextLong(), random.nextLong());
    }

    public String toYaml() {
        // The values are single-quoted YAML strings; hex text holds no quote, so no escaping is
        // needed.
        return "tunnel:\n  mtu: 1500\nsocks5:\n  port: " + port + "\n  address: 127.0.0.1\n  udp: 'udp'\n  username: '" + user + "'\n  password: '" + pass + "'\n";
    }
}
