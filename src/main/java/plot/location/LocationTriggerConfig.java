/*
 * Bundles the dependencies used by location triggers: context, clock, alarm scheduler, settings,
 * task runner, filter, permission checker and stores. It also holds a test-location flag and two
 * timing values, and rejects null references at construction. isHuaweiServicesAvailable checks at
 * run time whether Huawei Mobile Services can be used. The WorkManager, Huawei location and Huawei
 * nearby classes must all load, and the Huawei availability check must return one of three
 * accepted codes.
 */
package plot.location;

import android.content.Context;

import plot.core.TaskRunner;
import app.datasync.Marker;
import app.geofence.monitor.GeofenceTrace;
import app.logging.core.Preferences;
import app.matching.FallbackLocationConfig;
import app.system.AlarmScheduler;
import app.system.ContextProvider;
import app.system.UtcClock;
import app.util.PermissionChecker;

import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.Objects;

/**
 * Dependencies and tuning values for location triggers; every reference except trace
 * must be non-null.
 */
public final class LocationTriggerConfig {

    public final GeofenceTrace trace;
    public final Context context;
    public final UtcClock clock;
    public final AlarmScheduler alarmScheduler;
    public final ContextProvider contextProvider;
    public final Preferences settings;
    public final TaskRunner taskRunner;
    public final LocationFilter filter;
    public final FallbackLocationConfig schedulerConfig;
    public final PermissionChecker permissionChecker;
    public final Marker contextStore;
    public final boolean useTestLocation;
    /**
     * Measured in seconds, unlike beaconIntervalMillis, which is in milliseconds.
     */
    public final int locationTimeoutSeconds;
    public final int beaconIntervalMillis;

    public LocationTriggerConfig(final Context context,
                                 final UtcClock clock,
                                 final AlarmScheduler alarmScheduler,
                                 ContextProvider contextProvider,
                                 final Preferences settings,
                                 final TaskRunner taskRunner,
                                 final LocationFilter filter,
                                 final FallbackLocationConfig schedulerConfig,
                                 final PermissionChecker permissionChecker,
                                 final GeofenceTrace trace,
                                 final Marker contextStore,
                                 final boolean useTestLocation,
                                 final int locationTimeoutSeconds,
                                 final int beaconIntervalMillis) {

        // trace is the only reference allowed to be null.
        this.trace = trace;

        // Each requireNonNull throws NullPointerException here, at construction, instead of at
        // first use.
        this.context = Objects.requireNonNull(context);
        this.clock = Objects.requireNonNull(clock);
        this.alarmScheduler = Objects.requireNonNull(alarmScheduler);
        this.contextProvider = Objects.requireNonNull(contextProvider);
        this.settings = Objects.requireNonNull(settings);
        this.taskRunner = Objects.requireNonNull(taskRunner);
        this.filter = Objects.requireNonNull(filter);
        this.schedulerConfig = Objects.requireNonNull(schedulerConfig);
        this.permissionChecker = Objects.requireNonNull(permissionChecker);
        this.contextStore = Objects.requireNonNull(contextStore);

        this.useTestLocation = useTestLocation;
        this.locationTimeoutSeconds = locationTimeoutSeconds;
        this.beaconIntervalMillis = beaconIntervalMillis;
    }

    /**
     * Checks if Huawei services are available.
     */
    public final boolean isHuaweiServicesAvailable() {
        boolean isHmsAvailable = false;
        try {
            // Class.forName probes check that the optional libraries are present. If any class is
            // missing, the method returns false before HuaweiApiAvailability is called.
            Class.forName("androidx.work.WorkManager");
            Class.forName("com.huawei.hms.location.LocationServices");
            Class.forName("com.huawei.hms.nearby.Nearby");
        } catch (ClassNotFoundException ex) {
            return isHmsAvailable;
        }

        Context context = this.context;
        int resultCode = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
        // Only these three result codes count as available. Any other code leaves the result
        // false.
        if (resultCode == 0
                || resultCode == 2
                || resultCode == 9004) {
            isHmsAvailable = true;
        }

        return isHmsAvailable;
    }
}
