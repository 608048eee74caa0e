/*
 * Reports the device's location mode to a listener as DISABLED, WHEN_IN_USE or ALWAYS. The
 * permission checker, which must be a FeatureGate, is consulted first. Only when location is
 * enabled and permission is granted does it ask the fused location provider for availability
 * through GoogleThreadRunner, and that answer arrives later by the runner's path. A failed Task
 * and an exception caught here both report DISABLED.
 */
package app.geofence.monitor;

import android.content.Context;

import plot.location.LocationMode;
import plot.location.LocationStateSource;
import app.util.FeatureGate;
import app.util.PermissionChecker;
import app.util.ResultCallback;

import app.util.PlotUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

public final class LocationAvailabilityChecker implements LocationStateSource {

    public final Context context;
    public final GoogleThreadRunner threadRunner;
    public final PermissionChecker permissionChecker;

    public LocationAvailabilityChecker(Context context, GoogleThreadRunner threadRunner, PermissionChecker permissionChecker) {
        if (context != null) {
            if (threadRunner != null) {
                if (permissionChecker != null) {
                    this.context = context;
                    this.threadRunner = threadRunner;
                    this.permissionChecker = permissionChecker;
                    return;
                }
                throw null;
            }
            throw null;
        }
        // Each null argument throws NullPointerException, checked in the order context, thread
        // runner, permission checker.
        throw null;
    }

    @Override
    public void registerStateListener(final ResultCallback<LocationMode> listener) {
        String tag = "DeviceLocationAvailabilityClient";

        try {
            if (!((FeatureGate) this.permissionChecker).isEnabled()) {
                listener.onResult(LocationMode.DISABLED);
            } else if (!((FeatureGate) this.permissionChecker).hasLocationPermission()) {
                // Enabled but lacking location permission maps straight to WHEN_IN_USE, without
                // querying the provider.
                listener.onResult(LocationMode.WHEN_IN_USE);
            } else {
                FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this.context);
                this.threadRunner.runApiTask(fusedLocationProviderClient, new GetLocationAvailabilityFunction(), new ResultCallback() {

                    @Override
                    public void onResult(Object task) {
                        LocationMode mode;
                        if (((Task) task).isSuccessful()) {
                            LocationAvailability locationAvailability = (LocationAvailability) ((Task) task).getResult();
                            // A null result counts as unavailable, so success maps to ALWAYS only
                            // when availability is reported as true.
                            if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
                                mode = LocationMode.ALWAYS;
                            } else {
                                mode = LocationMode.DISABLED;
                            }
                            listener.onResult(mode);
                            return;
                        }
                        // Only the failure reason text is logged, not the whole exception.
                        String msg = PlotUtil.failureReason(((Task) task).getException());
                        PlotUtil.logError(LocationAvailabilityChecker.this.context, tag, "Failed to determine LocationAvailability: %s", new Object[]{msg});
                        listener.onResult(LocationMode.DISABLED);
                    }
                });
            }

        } catch (Exception e) {
            PlotUtil.logError(this.context, tag, "Failed to determine whether state is enabled", e);
            // Covers failures before the asynchronous call, such as a permission checker that is
            // not a FeatureGate. Exceptions thrown later inside the callback do not pass through
            // this catch.
            listener.onResult(LocationMode.DISABLED);
        }
    }
}
