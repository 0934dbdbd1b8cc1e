/* The connection the service binds to itself with; it only keeps the service bound. */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class SelfConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binding itself is what matters; nothing is called on the binder.
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The system rebinds on its own.
    }
}
