/* What the foreground notification shows; buildNotification switches on the ordinal. */
package unnamed;

public enum NotificationState {
    CONNECTING, CONNECTED, BLOCKED
}
