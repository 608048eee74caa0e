/*
 * Holds the dependencies and thresholds used for fallback location checks, converting units once
 * in the constructor. Every field is final, so the values are fixed after construction.
 */
package app.matching;

import android.content.Context;

import app.database.LocationHistory;
import app.database.NotificationStore;
import app.database.RegionStateStore;
import app.logging.core.CooldownStore;
import app.system.DeviceState;
import app.system.UtcClock;

public final class FallbackLocationConfig {

    public final Context context;

    public final LocationHistory locationHistory;

    public final NotificationStore notificationStore;

    public final DeviceState deviceState;

    public final CooldownStore cooldownRepository;

    public final UtcClock clock;

    public final RegionStateStore regionStore;

    public final int intervalSeconds;

    public final int delaySeconds;

    public final double minAccuracy;

    public final double maxAccuracy;

    public final double maxSpeedMs;

    /**
     * The parameter order (speed, then minimum and maximum accuracy) differs from the field order,
     * so check argument positions when calling it.
     */
    public FallbackLocationConfig(
        Context context,
        LocationHistory locationHistory,
        NotificationStore notificationStore,
        DeviceState deviceState,
        CooldownStore cooldownRepository,
        UtcClock clock,
        RegionStateStore regionStore,
        int intervalMs,
        int delayMs,
        double maxCircularHalSpeedKmh,
        double minCircularValidAccuracyM,
        double maxCircularValidAccuracyM) {
        this.context = context;
        this.locationHistory = locationHistory;
        this.notificationStore = notificationStore;
        this.deviceState = deviceState;
        this.cooldownRepository = cooldownRepository;
        this.clock = clock;
        this.regionStore = regionStore;
        // Integer division truncates: 1,500 ms gives 1 second, and anything under 1,000 ms gives
        // 0.
        this.intervalSeconds = intervalMs / 1000;
        this.delaySeconds = delayMs / 1000;
        this.minAccuracy = minCircularValidAccuracyM;
        this.maxAccuracy = maxCircularValidAccuracyM;
        // Converts km/h to m/s by dividing by 3.6; for example, 36 km/h becomes 10 m/s.
        this.maxSpeedMs = maxCircularHalSpeedKmh / 3.6;
    }

}
