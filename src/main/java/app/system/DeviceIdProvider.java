/*
 * Returns a device id that stays the same across calls: it reads the PLOT_DEVICE_ID setting, and
 * on first use generates a random UUID and stores it there so later calls find it.
 */
package app.system;

import app.database.SettingsStore;
import app.logging.core.Preferences;
import app.util.Optional;

import java.util.UUID;

public final class DeviceIdProvider {
    public final Options options;
    public final Preferences storage;

    public DeviceIdProvider(Options options, Preferences storage) {
        this.options = options;
        this.storage = storage;
    }

    public String getDeviceId() {
        // The storage must be a SettingsStore at runtime, or the cast throws ClassCastException.
        Optional<String> stringSetting = ((SettingsStore) this.storage).getStringSetting("PLOT_DEVICE_ID");
        if (stringSetting.isAbsent()) {
            this.options.getClass();
            String uuid = UUID.randomUUID().toString();
            ((SettingsStore) this.storage).putSetting("PLOT_DEVICE_ID", uuid);
            return uuid;
        }
        return stringSetting.get();
    }
}
