/* On API 33 and later, a context set to the app's own locales when the user chose any. */
package unnamed;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

public final class LocaleContext {
    public static Context wrap(Context context) {
        // LocaleManager exists only from API 33, so older versions get the context back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            // A missing LocaleManager counts as no chosen locales.
            LocaleList locales = manager != null ? manager.getApplicationLocales() : LocaleList.getEmptyLocaleList();
            if (!locales.isEmpty()) {
                // Copies the current configuration so that only the locales change; the given
                // context keeps its own, and strings looked up through the returned context use
                // the chosen locales.
                Configuration configuration = new Configuration(context.getResources().getConfiguration());
                configuration.setLocales(locales);
                return context.createConfigurationContext(configuration);
            }
        }
        return context;
    }
}
