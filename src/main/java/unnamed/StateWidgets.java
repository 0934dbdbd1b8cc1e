/* Tells this package's own home-screen widget providers to refresh; reset also says the VPN is off. */
package unnamed;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

/**
 * Both entry points share send: for each widget provider that belongs to this app, one
 * ACTION_APPWIDGET_UPDATE broadcast is aimed at that provider and carries all of its widget ids;
 * reset also adds the extra vpn_off=true.
 */
public final class StateWidgets {
    public static void update(Context context) {
        send(context, false);
    }

    public static void reset(Context context) {
        send(context, true);
    }

    private static void send(Context context, boolean off) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // No AppWidgetManager means no broadcast is sent.
        if (manager == null) {
            return;
        }
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            // getInstalledProviders lists the providers of every installed app, so only this
            // package's own are kept.
            if (info.provider.getPackageName().equals(context.getPackageName())) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(info.provider));
                if (off) {
                    intent.putExtra("vpn_off", true);
                }
                context.sendBroadcast(intent);
            }
        }
    }
}
