/* API 31 notification calls. */
package unnamed;

import android.app.Notification;

public final class NotificationApi31 {
    public static void requireAuthentication(Notification.Action.Builder builder) {
        // Makes the action need the device unlocked before it runs; the call exists from API 31.
        builder.setAuthenticationRequired(true);
    }
}
