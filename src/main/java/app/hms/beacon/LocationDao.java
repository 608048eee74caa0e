/*
 * Serves one-off location requests from the HMS fused location provider. A request checks the
 * location gate, then a debug test location, then builds a high-frequency request, wraps the
 * listener in a location session, optionally starts a performance trace and asks the settings
 * client to check the request. The settings result drives LastLocationListener and
 * LocationRegistrationListener, which feed the same LocationUpdateCallback and its session; update
 * batches are queued on the task runner, which must be an app.datasync.TaskExecutor.
 */
package app.hms.beacon;

import android.content.Context;

import plot.core.TaskRunner;
import app.datasync.QueuedTask;
import app.database.SettingsStore;
import app.geofence.monitor.GeofenceTrace;
import plot.location.LocationFilter;
import plot.location.LocationResultListener;
import plot.location.LocationRequester;
import app.logging.core.Preferences;
import app.plot.model.GeoPoint;
import app.plot.model.PlotContext;
import app.util.Absent;
import app.util.FeatureGate;
import app.util.Optional;
import app.util.PermissionChecker;

import app.util.PlotUtil;
import com.google.firebase.perf.FirebasePerformance;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationCallback;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsRequest;
import com.huawei.hms.location.SettingsClient;

public class LocationDao implements LocationRequester {

    private final Preferences settings;
    final Context context;
    private final PermissionChecker locationState;
    private final TaskRunner executor;
    private final LocationFilter locationFilter;
    private final GeofenceTrace tracer;
    final TaskResultHandler taskResultHandler;

    public LocationDao(Context context, PermissionChecker locationState, Preferences settings,
                           TaskResultHandler taskResultHandler, TaskRunner executor,
                           LocationFilter locationFilter, GeofenceTrace tracer) {
        this.context=context;
        this.getSettingsClient();
        this.locationState=locationState;
        this.settings=settings;
        this.executor=executor;
        this.locationFilter=locationFilter;
        this.tracer=tracer;
        this.taskResultHandler=taskResultHandler;
        this.getFusedLocationClient();
    }

    @Override
    public void requestLocation(LocationResultListener locationListener,
                                Optional<PlotContext> triggerContext) {
        // A disabled gate answers at once with an absent location and makes no platform calls.
        if (!((FeatureGate) locationState).isEnabled()) {
            locationListener.onLocation(Absent.INSTANCE);
            return;
        }

        Optional<GeoPoint> testLocation = ((SettingsStore) settings).getTestLocation();

        // A test location is returned only when PLOT_DEBUG_ENABLED is present and true; otherwise
        // it is logged, ignored, and a real request follows.
        if (!testLocation.isAbsent()) {
            Optional<Boolean> debugEnabled = ((SettingsStore) settings)
                    .getBooleanSetting("PLOT_DEBUG_ENABLED");

            if (!debugEnabled.isAbsent() && debugEnabled.get()) {
                locationListener.onLocation(testLocation);
                return;
            }
            PlotUtil.logError(context,"HmsLocationDao",
                    "Ignoring test location. Debug flag not set in plotconfig.json.");
        }

        LocationRequest locationRequest = LocationRequest.create();
        // A 100 ms interval with no fastest-interval limit asks for updates as fast as the
        // provider delivers them, and the 2500 ms max wait lets them arrive batched up to 2.5 s.
        locationRequest.setFastestInterval(0L);
        locationRequest.setInterval(100L);

        // An absent emulator flag counts as false, so only an explicit true selects high accuracy.
        if(((SettingsStore) settings).getBooleanSetting("PLOT_EMULATOR_TESTING").orElse(false)) {
            PlotUtil.logDebug(context,triggerContext,"HmsLocationDao",
                    "Running on emulator so using high accuracy location");
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        locationRequest.setMaxWaitTime(2500L);

        LocationUpdateCallback locationUpdateCallback=new LocationUpdateCallback(locationRequest,locationListener);

        // A null tracer fails here with a NullPointerException, before any settings check is sent.
        if (tracer == null) { throw null; }
        // Exceptions while starting the trace are caught, so a trace failure does not stop the
        // location request.
        try {
            if (tracer.enabled) {
                (tracer.activeTrace = FirebasePerformance.getInstance().newTrace("get_location_trace")).start();
            }
        } catch (Exception e) {
            e.getMessage();
        }

        // Both listeners share the one update callback, so the last location and later update
        // batches land in the same session.
        LastLocationListener lastLocationListener=new LastLocationListener(locationUpdateCallback);

        LocationRegistrationListener locationRegistration=new LocationRegistrationListener(locationUpdateCallback);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        // Location work starts only when this check completes; LocationSettingsListener then asks
        // for the last location and registers the update callback.
        LocationServices.getSettingsClient(context)
                .checkLocationSettings(locationSettingsRequest)
                .addOnCompleteListener(new LocationSettingsListener(locationUpdateCallback,
                        lastLocationListener,locationRegistration));
    }

    private SettingsClient getSettingsClient() {
        return LocationServices.getSettingsClient(context);
    }

    private FusedLocationProviderClient getFusedLocationClient() {
        return LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * Holds one request's state, the session collecting its locations and the request it
     * registered with, and is itself the callback the fused client delivers batches to.
     */
    class LocationUpdateCallback extends LocationCallback {

        public final LocationResultListener.LocationSession callback;
        public final LocationRequest request;
        /**
         * Lets the top-level listener classes reach this DAO's context and task result handler.
         */
        final LocationDao dao=LocationDao.this;

        LocationUpdateCallback(LocationRequest request,
                               LocationResultListener listener) {
            // Field initializers run before this constructor body, so removeUpdatesTask is already
            // set when the session receives it.
            this.callback = new LocationResultListener.LocationSession(locationFilter,executor,
                    listener,removeUpdatesTask,10*1000);
            this.request=request;
        }

        /**
         * Location batches are handed to the executor so session state is touched only there.
         */
        @Override
        public void onLocationResult(final LocationResult result) {
            ((app.datasync.TaskExecutor) executor).enqueue(new QueuedTask() {
                @Override
                public void execute() {
                    // The batch is captured in the task and added later on the runner's thread,
                    // not on the main looper that delivered it.
                    callback.addLocations(result.getLocations());
                }
            });
        }

        /**
         * Unregisters this exact callback instance from the fused client; handed to the session,
         * which decides when to run it.
         */
        private final Runnable removeUpdatesTask =new Runnable() {
            @Override
            public void run() {
                FusedLocationProviderClient locService=LocationServices.getFusedLocationProviderClient(context);
                Task<Void> task = locService.removeLocationUpdates(LocationUpdateCallback.this);
                task.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // The message is logged without checking whether the removal task
                        // succeeded.
                        PlotUtil.logError(LocationUpdateCallback.this.dao.context, "HmsLocationDao",
                                "Successfully removed location updates");
                    }
                });
            }
        };
    }
}
