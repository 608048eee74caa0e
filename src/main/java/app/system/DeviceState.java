package app.system;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the device's power state from the sticky battery broadcast.
 */
public class DeviceState {
    public final Context context;

    public DeviceState(Context context) {
        this.context = context;
    }

    /** True while the battery is charging or full on a charger; false when unknown. */
    public boolean isCharging() {
        // Registering a null receiver only returns the sticky broadcast, so there is nothing to
        // unregister.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return false;
        }
        // -1 when the extra is missing, and that counts as not charging.
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
