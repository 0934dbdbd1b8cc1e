/* After a connect: when show is set, a short toast of text, or of the connected text when it is null. */
package unnamed;

import android.widget.Toast;

import com.garmeza.app.R;

public final class ConnectedUiRunnable implements Runnable {
    public final UiController ui;
    public final boolean show;
    public final String text;

    public ConnectedUiRunnable(UiController ui, boolean show, String text) {
        this.ui = ui;
        this.show = show;
        this.text = text;
    }

    @Override
    public void run() {
        if (show) {
            String shown = text != null ? text : ui.service.localizedContext.getString(R.string.notification_connected);
            ui.toast = Toast.makeText(ui.service, shown, Toast.LENGTH_SHORT);
            ui.toast.show();
        }
    }
}
