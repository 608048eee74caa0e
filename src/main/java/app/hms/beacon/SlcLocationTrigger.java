/*
 * Requests infrequent, low-power location updates from the HMS fused location provider and turns
 * delivered fixes into location matching. handleEvent checks throttling, settings and permission,
 * runs a location settings check, and then registers updates against a cached broadcast pending
 * intent; handleRequest removes them with the same intent. Broadcasts for the two listed actions
 * come back through dispatch. There, it either picks the best delivered location for
 * processLocationUpdate or, in debug mode with a stored test location, runs an SLC match directly.
 */
package app.hms.beacon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import app.database.DatabaseHelper;
import app.database.SettingsStore;
import app.datasync.Marker;
import app.datasync.TriggerContextStore;
import app.logging.core.Preferences;
import app.matching.GeofenceMatchService;
import app.plot.model.GeoPoint;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.system.UtcClock;

import app.util.Absent;
import app.util.FeatureGate;
import app.util.Optional;
import app.util.PermissionChecker;

import app.util.PlotUtil;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationRequest;
import com.huawei.hms.location.LocationResult;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsRequest;
import com.huawei.hms.location.LocationSettingsResponse;
import com.calravik.retail.android.PlotBroadcastHandler;

import java.util.Arrays;
import java.util.Collection;

import plot.core.BeaconCallback;
import plot.location.LocationFilter;
import plot.location.SlcTrigger;

public class SlcLocationTrigger extends SlcTrigger {
    public final LocationFilter filter;
    public final Preferences config;
    public final UtcClock clock;
    public final PermissionChecker permissions;
    public final DatabaseHelper database;
    public final Marker triggerRegistry;
    public PendingIntent pendingIntent;
    /**
     * Elapsed-realtime millisecond mark of the last registration attempt; handleEvent uses it to
     * allow at most one attempt per minute.
     */
    public long lastRequestTime;

    public SlcLocationTrigger(Context context, Preferences config, LocationFilter filter, UtcClock clock, PermissionChecker permissions, DatabaseHelper database, Marker triggerRegistry) {
        super(context, config, triggerRegistry);
        // A null filter, clock or permission checker fails construction with a
        // NullPointerException.
        if (filter == null) {
            throw null;
        }
        if (clock == null) {
            throw null;
        }
        if (permissions == null) {
            throw null;
        }
        this.filter = filter;
        this.permissions = permissions;
        this.config = config;
        this.clock = clock;
        // Because the mark starts at construction time, a handleEvent call within the first minute
        // is skipped.
        this.lastRequestTime = SystemClock.elapsedRealtime();
        this.database = database;
        this.triggerRegistry = triggerRegistry;
    }

    @Override
    public void handleEvent(int distanceTrigger, BeaconCallback beaconCallback) {
        if (clock == null) {
            throw null;
        }
        // For example, an attempt at elapsed 100000 ms blocks further attempts until 160000 ms, so
        // a call at 130000 returns here. The early returns in the checks below leave the mark
        // unchanged, so those calls can be retried at once.
        if (SystemClock.elapsedRealtime() - this.lastRequestTime < 60000) {
            return;
        }
        // Both settings default to enabled when unset; turning off either one stops registration.
        if (!((SettingsStore) this.config).getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(true)) {
            PlotUtil.logDebug(this.context, Absent.INSTANCE, "GoogleSlcTrigger", "Cannot register for location updates. Plot is disabled.");
            return;
        }
        if (!((SettingsStore) this.config).getBooleanSetting("PLOT_BACKGROUND_LOCATION_ENABLED").orElse(true)) {
            PlotUtil.logDebug(this.context, Absent.INSTANCE, "GoogleSlcTrigger", "Cannot register for location updates. Background location is not enabled.");
            return;
        }
        if (!((FeatureGate) this.permissions).hasLocationPermission()) {
            PlotUtil.logDebug(this.context, Absent.INSTANCE, "GoogleSlcTrigger", "Cannot register for location updates. No permission has been granted");
            return;
        }
        // Declared final so the nested completion listener can register this same request.
        final LocationRequest request = LocationRequest.create();
        // Updates come at most every 6 minutes with a target of every 2 hours, and may be batched
        // for up to a minute by the max wait time.
        request.setFastestInterval(360000L);
        request.setInterval(7200000L);
        // Emulator testing selects high accuracy so test fixes arrive; otherwise low power is
        // used.
        if (((SettingsStore) this.config).getBooleanSetting("PLOT_EMULATOR_TESTING").orElse(false)) {
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        }
        request.setMaxWaitTime(60000L);
        // Displacement is half of the distance trigger, never below 250 m; for example 1000 gives
        // 500 m and 300 gives 250 m.
        request.setSmallestDisplacement(Math.max(distanceTrigger * 0.5f, 250.0f));
        // The settings check covers exactly the request that will be registered.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(request);
        // Registration follows a successful settings check; a failure is only logged. The
        // timestamp below is updated whether or not it succeeds.
        LocationServices.getSettingsClient(context).checkLocationSettings(builder.build()).addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                if (!task.isSuccessful()) {
                    PlotUtil.logError(SlcLocationTrigger.this.context, "GoogleSlcTrigger", "Unable to check for update location settings. Will not register for SLC location", task.getException());
                    return;
                }
                // The provider delivers updates as broadcasts through the cached pending intent,
                // which dispatch receives under the first action from getActions.
                LocationServices.getFusedLocationProviderClient(SlcLocationTrigger.this.context).requestLocationUpdates(request, getPendingIntent()).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> registration) {
                        if (!registration.isSuccessful()) {
                            PlotUtil.logError(SlcLocationTrigger.this.context, "GoogleSlcTrigger", "Failed to start SLC monitoring: %s", PlotUtil.failureReason(registration.getException()));
                        }
                    }
                });
            }
        });
        if (clock == null) {
            throw null;
        }
        // The mark is taken when the settings check is started, not when it finishes.
        this.lastRequestTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void handleRequest(BeaconCallback beaconCallback) {
        // Without permission, nothing is removed.
        if (!((FeatureGate) this.permissions).hasLocationPermission()) {
            return;
        }
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this.context);
        // Uses the same cached pending intent as registration; if none exists yet, a new one is
        // created first.
        Task<Void> removeLocationUpdates = fusedLocationProviderClient.removeLocationUpdates(getPendingIntent());
        // The outcome is checked once the removal completes.
        removeLocationUpdates.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (!task.isSuccessful()) {
                    String message = PlotUtil.failureReason(task.getException());
                    PlotUtil.logError(SlcLocationTrigger.this.context, "GoogleSlcTrigger", "Failed to stop SLC monitoring: %s", message);
                }
            }
        });
    }

    /**
     * The pending intent is created once and reused so removal matches the one used to register;
     * FLAG_UPDATE_CURRENT updates any existing extras.
     */
    public final PendingIntent getPendingIntent() {
        if (this.pendingIntent == null) {
            Intent intent = new Intent("com.calravik.google-slc", null, this.context, PlotBroadcastHandler.class);
            this.pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        return this.pendingIntent;
    }

    @Override
    public Collection<String> getActions() {
        // Both actions reach dispatch; the second has an effect only in debug mode.
        return Arrays.asList("com.calravik.google-slc", "plot.testLocation");
    }

    @Override
    public void dispatch(Intent intent, BeaconCallback beaconCallback) {
        String action = intent.getAction();
        // The database handle is fetched for every intent, but only the location path passes it
        // on.
        SQLiteDatabase db = this.database.getDatabase();
        if ("com.calravik.google-slc".equals(action)) {
            // In debug mode with a stored test location, a real update is replaced by a direct SLC
            // match and any delivered fixes are ignored.
            if (((SettingsStore) this.config).getBooleanSetting("PLOT_DEBUG_ENABLED").orElse(false)) {
                Optional<GeoPoint> testLocation = ((SettingsStore) this.config).getTestLocation();
                if (!testLocation.isAbsent()) {
                    // The context is created for this single trigger and expired right after the
                    // match call returns.
                    Optional<PlotContext> plotContext = ((TriggerContextStore) this.triggerRegistry).createContext(TriggerSource.TRIGGER_SLC, SlcLocationTrigger.class);
                    ((GeofenceMatchService) this.sink).onSlcTrigger(beaconCallback, plotContext);
                    ((TriggerContextStore) this.triggerRegistry).expireContexts(plotContext);
                    return;
                }
            }
            // Intents without a LocationResult are ignored.
            if (LocationResult.hasResult(intent)) {
                // The filter chooses one fix from the delivered batch, with Float.MAX_VALUE as its
                // limit; the result, present or absent, goes to processLocationUpdate along with
                // the database.
                Optional<GeoPoint> bestLocation = this.filter.selectBestLocation(LocationResult.extractResult(intent).getLocations(), Float.MAX_VALUE);
                processLocationUpdate(bestLocation, beaconCallback, db);
            }
        } else if ("plot.testLocation".equals(action) && ((SettingsStore) this.config).getBooleanSetting("PLOT_DEBUG_ENABLED").orElse(false)) {
            Optional<GeoPoint> testLocation = ((SettingsStore) this.config).getTestLocation();
            if (!testLocation.isAbsent()) {
                Optional<PlotContext> plotContext = ((TriggerContextStore) this.triggerRegistry).createContext(TriggerSource.TRIGGER_SLC, SlcLocationTrigger.class);
                ((GeofenceMatchService) this.sink).onSlcTrigger(beaconCallback, plotContext);
                ((TriggerContextStore) this.triggerRegistry).expireContexts(plotContext);
            }
        }
    }
}
