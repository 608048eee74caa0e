/*
 * Serves one location request for a listener. It returns Absent when the feature gate is off, or
 * the stored test location when the debug flag is set. Otherwise it builds a fused location
 * request and runs two API tasks through the thread runner: a last-location query and a
 * registration for updates. Both feed the same LocationSession, which wraps the listener and holds
 * removalTask so it can unregister the updates. The tracer is started on each request and stopped
 * after each delivered batch.
 */
package app.geofence.monitor;

import android.content.Context;

import app.util.PlotUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import app.database.SettingsStore;
import app.datasync.TaskExecutor;
import app.util.Absent;
import app.util.FeatureGate;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.ResultCallback;
import app.util.ResultFunction;
import plot.core.TaskRunner;
import app.datasync.QueuedTask;
import plot.location.LocationFilter;
import plot.location.LocationResultListener;
import plot.location.LocationRequester;
import app.logging.core.Preferences;
import app.plot.model.GeoPoint;
import app.plot.model.PlotContext;

/**
 * Defines methods to retrieve detailed location.
 */
public class GoogleLocationRequester implements LocationRequester {
    /**
     * Passed to every LocationSession, and also cast to TaskExecutor so location batches can be
     * queued on it.
     */
    public TaskRunner locationTaskRunner;
    public GoogleThreadRunner taskHandler;
    public LocationFilter locationFilter;
    public PermissionChecker permissionChecker;
    public Preferences config;
    public Context context;
    public final GeofenceTrace tracer;

    /**
     * Creates a new {@link GoogleLocationRequester}.
     *
     * @param config Configuration.
     */
    public GoogleLocationRequester(
            TaskRunner locationTaskRunner,
            GoogleThreadRunner taskHandler,
            LocationFilter locationFilter,
            PermissionChecker permissionChecker,
            Preferences config,
            Context context,
            GeofenceTrace geofenceTrace) {
        this.locationTaskRunner = locationTaskRunner;
        this.taskHandler = taskHandler;
        this.locationFilter = locationFilter;
        this.permissionChecker = permissionChecker;
        this.config = config;
        this.context = context;
        this.tracer = geofenceTrace;
    }

    /**
     * Answers through listener.onLocation, either directly in the early exits or later through the
     * session built from the listener.
     */
    @Override
    public void requestLocation(LocationResultListener listener, Optional<PlotContext> triggerContext) {
        // Fast exit if we don't have permissions
        if (!((FeatureGate) permissionChecker).isEnabled()) {
            // Nothing is registered on this path, so no removal is ever needed.
            listener.onLocation(Absent.INSTANCE);
            return;
        }

        // If we have a test location set, deliver it when debugging is enabled
        Optional<GeoPoint> testLocation = ((SettingsStore) config).getTestLocation();
        // A test location is delivered only when PLOT_DEBUG_ENABLED is present and true. Otherwise
        // the request logs an error and falls through to a real location.
        if (!testLocation.isAbsent()) {
            Optional<Boolean> debugMode = ((SettingsStore) config).getBooleanSetting("PLOT_DEBUG_ENABLED");
            // For example, a missing setting gives testing false, the same as an explicit false.
            boolean testing = !debugMode.isAbsent() && debugMode.get();
            if (!testing) {
                PlotUtil.logError(context, "GoogleLocationDao",
                        "Ignoring test location. Debug flag not set in plotconfig.json.");
            } else {
                listener.onLocation(testLocation);
                return;
            }
        }

        // Prepare a callback and request
        LocationRequest request = new LocationRequest();
        // No minimum spacing between updates, one every 100 ms, delivered at most 2500 ms late.
        request.setFastestInterval(0);
        request.setInterval(100L);
        // Balanced power is the default. An explicit true for PLOT_EMULATOR_TESTING switches to
        // high accuracy; a missing setting counts as false.
        int accuracy = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        Boolean emulatorTesting = ((SettingsStore) config).getBooleanSetting("PLOT_EMULATOR_TESTING").orElse(false);
        if (emulatorTesting) {
            accuracy = LocationRequest.PRIORITY_HIGH_ACCURACY;
            PlotUtil.logDebug(context, triggerContext, "GoogleLocationDao",
                    "Running on emulator so using high accuracy location");
        }
        request.setPriority(accuracy);
        request.setMaxWaitTime(2500L);

        // The callback, and through it the session, is built once, so the last known location and
        // the live updates reach the same session.
        LocationUpdateCallback callback = new LocationUpdateCallback(request, listener);
        // Paired with getLocationTraceStopped, which runs after each batch of updates is added to
        // the session.
        tracer.getLocationTraceStarted();

        // Query the last known location
        LastLocationListener lastLocationListener = new LastLocationListener(callback);
        // A fresh fused client is fetched for each call. The last-location task's result goes
        // through LastLocationListener, and the registration outcome goes to
        // LocationRegistrationListener.
        taskHandler.runApiTask(LocationServices.getFusedLocationProviderClient(context),
                new LocationAvailabilityQuery(), lastLocationListener);
        // Register ourselves for locations
        taskHandler.runApiTask(LocationServices.getFusedLocationProviderClient(context),
                new FusedLocationRequest(callback), new LocationRegistrationListener(callback));
    }

    /**
     * Inner class, so it reads the outer requester's context, thread runner, filter and tracer.
     */
    public class LocationUpdateCallback extends LocationCallback {
        /**
         * Removes the location update registration; handed to the location session.
         */
        public final Runnable removalTask = new Runnable() {
            @Override
            public void run() {
                // Removal passes LocationUpdateCallback.this, the same instance given to
                // FusedLocationRequest, so the client can find and drop that registration.
                taskHandler.runApiTask(LocationServices.getFusedLocationProviderClient(context),
                        new ResultFunction() {
                            @Override public Object apply(Object param) {
                                FusedLocationProviderClient client = (FusedLocationProviderClient) param;
                                return client.removeLocationUpdates(LocationUpdateCallback.this);
                            }
                        },
                        new ResultCallback() {
                            @Override public void onResult(Object param) {
                                Task task = (Task) param;
                                // A successful removal is silent. A failure is only logged, with
                                // the reason from PlotUtil.failureReason.
                                if (!task.isSuccessful()) {
                                    Exception exception = task.getException();
                                    String error = PlotUtil.failureReason(exception);
                                    PlotUtil.logError(context, "GoogleLocationDao",
                                            "Failed to perform operation: %s", error);
                                }
                            }
                        });
            }
        };
        public final LocationRequest request;
        public final LocationResultListener.LocationSession callbackSink;
        public LocationUpdateCallback(LocationRequest request, LocationResultListener callbackSink) {
            // Field initializers run before the constructor body, so removalTask is already set
            // when it is handed to the session.
            this.callbackSink = new LocationResultListener.LocationSession(
                    locationFilter, locationTaskRunner,
                    callbackSink, removalTask, 10000);
            this.request = request;
        }

        public GoogleLocationRequester getRequester() {
            return GoogleLocationRequester.this;
        }

        @Override
        public void onLocationResult(final LocationResult result) {
            // Captured so the queued task can reach this callback's session.
            final LocationUpdateCallback holder = this;
            ((TaskExecutor) locationTaskRunner).enqueue(new QueuedTask() {
                // The batch is added on the location task runner rather than on the thread that
                // delivered the LocationResult.
                @Override public void execute() {
                    holder.callbackSink.addLocations(result.getLocations());
                    tracer.getLocationTraceStopped();
                }
            });
        }
    }
}
