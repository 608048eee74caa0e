/*
 * Reports the device's location mode and serves one-off location requests through the Android
 * LocationManager. requestLocation checks permission, builds a LocationUpdateListener and a
 * LocationSession whose stop callback is a StopUpdatesTask for that listener, seeds the session
 * with the last known network and GPS fixes, then registers the listener for live updates. Each
 * fix the listener receives, including the optional test fix, is queued on the executor as a
 * LocationDeliveryTask that adds it to the session. The session must be attached to the listener
 * before updates start, because queued deliveries read it when they run.
 */
package location.fallback;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import app.datasync.TaskExecutor;
import app.plot.model.PlotContext;
import app.system.UtcClock;
import app.util.PlotUtil;
import plot.core.TaskRunner;
import plot.location.LocationFilter;
import plot.location.LocationResultListener;
import plot.location.LocationMode;
import plot.location.LocationRequester;
import plot.location.LocationStateSource;
import app.util.Absent;
import app.util.FeatureGate;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.ResultCallback;

import java.util.Arrays;
import java.util.List;

public final class FallbackLocationDao implements LocationStateSource, LocationRequester {

    public final LocationManager locationManager;
    public final UtcClock calendarProvider;
    public final Context context;
    public final LocationFilter filter;
    public final TaskRunner executor;
    public final PermissionChecker permissionChecker;
    public final boolean useTestLocation;
    public final int intervalSeconds;

    public FallbackLocationDao(LocationManager locationManager,
            UtcClock calendarProvider,
            Context context,
            LocationFilter filter,
            TaskRunner executor,
            PermissionChecker permissionChecker,
            boolean useTestLocation,
            int intervalSeconds) {
        this.locationManager = locationManager;
        this.calendarProvider = calendarProvider;
        this.context = context;
        this.filter = filter;
        this.executor = executor;
        this.permissionChecker = permissionChecker;
        this.useTestLocation = useTestLocation;
        this.intervalSeconds = intervalSeconds;
    }

    /**
     * The mode is computed synchronously in three steps: no location permission gives DISABLED,
     * location permission without background permission gives WHEN_IN_USE, and full permission
     * gives ALWAYS only if the network or GPS provider is enabled. Any exception while checking,
     * including a checker that is not a FeatureGate, is logged and reported as DISABLED.
     */
    @Override public void registerStateListener(ResultCallback<LocationMode> callback) {
        final LocationMode state;
        try {
            if (!((FeatureGate) this.permissionChecker).hasLocationPermission()) {
                state = LocationMode.DISABLED;
            } else if (!((FeatureGate) permissionChecker).hasBackgroundPermission()) {
                state = LocationMode.WHEN_IN_USE;
            } else {
                state = (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                        ? LocationMode.ALWAYS : LocationMode.DISABLED;
            }
        } catch (Exception e) {
            PlotUtil.logError(context, "FallbackLocationDao", "Failed to determine whether state is enabled", e);
            callback.onResult(LocationMode.DISABLED);
            return;
        }
        // The callback is called outside the try, so an exception thrown by the callback itself is
        // not turned into a second DISABLED result.
        callback.onResult(state);
    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void requestLocation(LocationResultListener listener, Optional<PlotContext> plotContext) {
        if (!((FeatureGate) this.permissionChecker).hasLocationPermission()) {
            PlotUtil.logDebug(context, plotContext,
                    "FallbackLocationDao", "No permission granted for using location services.");
            // Without permission the listener gets an absent result at once, and no session is
            // created and no updates are registered.
            listener.onLocation(Absent.INSTANCE);
            return;
        }

        LocationUpdateListener locationListener = new LocationUpdateListener(this);
        Runnable callback = new StopUpdatesTask(locationListener);
        // The last argument converts seconds to milliseconds, so an intervalSeconds of 30 gives
        // 30000.
        LocationResultListener.LocationSession request = new LocationResultListener.LocationSession(filter, executor,
                listener, callback, 1000 * this.intervalSeconds);

        // getProviders(true) lists only enabled providers, so a last known fix is read only from
        // an enabled provider and is otherwise null.
        List<String> providers = locationManager.getProviders(true);
        Location gpsLocation = providers.contains(LocationManager.GPS_PROVIDER)
                ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                : null;
        Location networkLocation = providers.contains(LocationManager.NETWORK_PROVIDER)
                ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                : null;

        // The network fix comes first and the GPS fix second, and either entry may be null.
        request.addLocations(Arrays.asList(networkLocation, gpsLocation));
        // The listener is checked only after the cached fixes have been added. Live updates are
        // started only when the session still holds a listener at that point.
        if (request.listener != null) {
            locationListener.setLocationRequestToUpdate(request);
            // If no update source could be started, the session is finished at once instead of
            // waiting for fixes that cannot arrive.
            if (!startUpdatesFor(locationListener)) {
                request.finish();
            }
        }
    }

    /**
     * Returns true when at least one source was started: network updates, passive updates or the
     * test fix. A minimum time and distance of 0 ask for every update. GPS is never registered
     * here; it contributes only its last known fix. Any exception returns false, even after an
     * earlier registration succeeded.
     */
    private boolean startUpdatesFor(LocationUpdateListener listener) {
        boolean ok = false;
        try {
            if (listener.owner.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                listener.owner.locationManager
                        .requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
                ok = true;
            }

            if (listener.owner.locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                listener.owner.locationManager
                        .requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener);
                ok = true;
            }

            if (listener.owner.useTestLocation) {
                // Emulate a successful location retrieval.
                listener.deliverTestLocation();
                ok = true;
            }
        } catch (Exception e) {
            // Any failure counts as no updates started
            ok = false;
        }
        return ok;
    }

    /**
     * The LocationListener registered with the LocationManager. It forwards each fix through the
     * executor rather than handling it on the calling thread.
     */
    public static class LocationUpdateListener implements LocationListener {

        public final FallbackLocationDao owner;
        /**
         * This stays null until setLocationRequestToUpdate is called, and while it is null queued
         * deliveries are dropped.
         */
        public LocationResultListener.LocationSession request;

        LocationUpdateListener(FallbackLocationDao owner) {
            this.owner = owner;
        }

        void setLocationRequestToUpdate(LocationResultListener.LocationSession request) {
            this.request = request;
        }

        /**
         * Emulates a generic location.
         */
        public final void deliverTestLocation() {
            // The test fix uses the provider name "test", an accuracy of 200, the current UTC time
            // from the owner's clock and fixed coordinates.
            Location location = new Location("test");
            location.setAccuracy(200);
            location.setTime(owner.calendarProvider.utcNow().getTimeInMillis());
            location.setLatitude(52.344032287597656);
            location.setLongitude(4.916769981384277);
            this.deliverLocation(location);
        }

        /**
         * The owner's executor must be a TaskExecutor. The session is updated later, when the
         * queued task runs.
         */
        void deliverLocation(final Location location) {
            ((TaskExecutor) owner.executor).enqueue(new LocationDeliveryTask(this, location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Unused
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Unused
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Unused
        }

        @Override
        public void onLocationChanged(Location location) {
            // Live fixes take the same queued path as the test fix.
            this.deliverLocation(location);
        }
    }
}
