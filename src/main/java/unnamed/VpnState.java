/* The states the VPN reports through StatusBus. */
package unnamed;

public enum VpnState {
    CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, ERROR
}
