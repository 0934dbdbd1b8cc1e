/* The service's UI side: a main-thread handler, a single-thread executor and the toast last shown. */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.garmeza.app.vpn.BpVpnService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UiController {
    public final BpVpnService service;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Toast toast;

    public UiController(BpVpnService service) {
        this.service = service;
    }
}
