/* The address and port of the config's proxy server. */
package unnamed;

public final class ServerEndpoint {
    public final String address;
    public final int port;

    public ServerEndpoint(String address, int port) {
        this.address = address;
        this.port = port;
    }
}
