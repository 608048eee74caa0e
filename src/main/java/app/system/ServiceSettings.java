/*
 * Reads whether the service is enabled from a named SharedPreferences file. The file is opened in
 * multi-process mode on every call, so values written by another process can be picked up.
 */
package app.system;

import android.content.Context;
import android.content.SharedPreferences;

import app.logging.core.PluginSettings;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;

public final class ServiceSettings implements PluginSettings {
    public final Context context;
    public final String prefsName;

    public ServiceSettings(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    public final SharedPreferences getPreferences() {
        return this.context.getSharedPreferences(this.prefsName, Context.MODE_MULTI_PROCESS);
    }

    public Optional<Boolean> isServiceEnabled() {
        SharedPreferences preferences = getPreferences();
        // A missing key gives Absent, so "never set" stays distinct from a stored false; the false
        // default passed to getBoolean is never returned because the key is known to exist.
        if (!preferences.contains("PLOT_SERVICE_ENABLED")) {
            return Absent.INSTANCE;
        }
        return new Present<>(preferences.getBoolean("PLOT_SERVICE_ENABLED", false));
    }
}
