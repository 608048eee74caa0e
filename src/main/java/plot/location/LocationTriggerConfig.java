package plot.location;

import android.content.Context;

import plot.core.TaskRunner;
import app.datasync.Marker;
import app.geofence.monitor.GeofenceTrace;
import app.logging.core.Policy2;
import app.matching.ClearCoordinator;
import app.system.AlarmScheduler;
import app.system.ContextProvider;
import app.system.UtcClock;
import app.util.PermissionChecker;

import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.Objects;

/**
 * Dependencies and tuning values for location triggers; every reference except serviceListener
 * must be non-null.
 */
public final class LocationTriggerConfig {

    public final GeofenceTrace serviceListener;
    public final Context context;
    public final UtcClock registry;
    public final AlarmScheduler gateway;
    public final ContextProvider scheduler;
    public final Policy2 components;
    public final TaskRunner moduleSettings;
    public final LocationFilter filter;
    public final ClearCoordinator locationStore;
    public final PermissionChecker timer;
    public final Marker notifier;
    public final boolean retryOnFailure;
    public final int maxBatchSize;
    public final int timeoutMillis;

    public LocationTriggerConfig(final Context context,
                                 final UtcClock registry,
                                 final AlarmScheduler gateway,
                                 ContextProvider scheduler,
                                 final Policy2 components,
                                 final TaskRunner moduleSettings,
                                 final LocationFilter filter,
                                 final ClearCoordinator locationStore,
                                 final PermissionChecker timer,
                                 final GeofenceTrace serviceListener,
                                 final Marker notifier,
                                 final boolean retryOnFailure,
                                 final int maxBatchSize,
                                 final int timeoutMillis) {

        // serviceListener is the only reference allowed to be null.
        this.serviceListener = serviceListener;

        this.context = Objects.requireNonNull(context);
        this.registry = Objects.requireNonNull(registry);
        this.gateway = Objects.requireNonNull(gateway);
        this.scheduler = Objects.requireNonNull(scheduler);
        this.components = Objects.requireNonNull(components);
        this.moduleSettings = Objects.requireNonNull(moduleSettings);
        this.filter = Objects.requireNonNull(filter);
        this.locationStore = Objects.requireNonNull(locationStore);
        this.timer = Objects.requireNonNull(timer);
        this.notifier = Objects.requireNonNull(notifier);

        this.retryOnFailure = retryOnFailure;
        this.maxBatchSize = maxBatchSize;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Checks if Huawei services are available.
     */
    public final boolean isHuaweiServicesAvailable() {
        // HMS counts as available only if WorkManager and both HMS location and nearby classes are
        // on the classpath and the availability check accepts the result code.
        boolean isHmsAvailable = false;
        try {
            // Checking the classes first keeps the HMS API call from failing with a linkage error
            // in builds without these libraries.
            Class.forName("androidx.work.WorkManager");
            Class.forName("com.huawei.hms.location.LocationServices");
            Class.forName("com.huawei.hms.nearby.Nearby");
        } catch (ClassNotFoundException ex) {
            return isHmsAvailable;
        }

        Context context = this.context;
        int resultCode = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
        // Result codes 0, 2 and 9004 are all accepted as available; any other code means
        // unavailable.
        if (resultCode == 0
                || resultCode == 2
                || resultCode == 9004) {
            isHmsAvailable = true;
        }

        return isHmsAvailable;
    }
}
