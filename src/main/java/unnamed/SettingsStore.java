/* The app's settings: strings in the SharedPreferences file "settings". */
package unnamed;

import android.content.Context;

public final class SettingsStore {
    public final Context context;

    public SettingsStore(Context context) {
        this.context = context;
    }

    /* Null when absent; a value of another type throws ClassCastException. */
    public String get(String name) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(name, null);
    }
}
