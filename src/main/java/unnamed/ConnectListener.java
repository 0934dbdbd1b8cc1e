/* Told when a connect succeeded. */
package unnamed;

public interface ConnectListener {
    void onConnected();
}
