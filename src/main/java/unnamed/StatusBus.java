/* Keeps the latest VPN status for the UI and the start run. */
package unnamed;

public final class StatusBus {
    public static volatile VpnStatus current;

    public static void post(VpnStatus status) {
        current = status;
    }
}
