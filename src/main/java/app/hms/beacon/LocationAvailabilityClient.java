/*
 * Reports the device's location mode to a listener immediately, on the calling thread, by reading
 * two flags from the permission checker, which must also be a FeatureGate.
 */
package app.hms.beacon;

import android.content.Context;

import plot.location.LocationMode;
import plot.location.LocationStateSource;
import app.util.FeatureGate;
import app.util.PermissionChecker;
import app.util.ResultCallback;

import app.util.PlotUtil;

public final class LocationAvailabilityClient implements LocationStateSource {

    private final PermissionChecker locationState;
    private final Context context;

    public LocationAvailabilityClient(Context context, PermissionChecker locationState) {
        if (context == null) { throw null; }
        if (locationState == null) { throw null; }
        this.context = context;
        this.locationState = locationState;
    }

    @Override
    public void registerStateListener(ResultCallback<LocationMode> callback) {
        try {
            // A disabled gate reports DISABLED even with background permission; an enabled gate
            // without background permission reports WHEN_IN_USE.
            if(!((FeatureGate) this.locationState).isEnabled()) {
                callback.onResult(LocationMode.DISABLED);
            } else if(!((FeatureGate) locationState).hasBackgroundPermission()) {
                callback.onResult(LocationMode.WHEN_IN_USE);
            } else {
                callback.onResult(LocationMode.ALWAYS);
            }
        } catch (Exception e) {
            // Any exception, including a failed cast to FeatureGate, is logged and reported as
            // DISABLED.
            PlotUtil.logError(context,"DeviceLocationAvailabilityClient",
                    "Failed to determine whether state is enabled", e);
            callback.onResult(LocationMode.DISABLED);
        }
    }
}
