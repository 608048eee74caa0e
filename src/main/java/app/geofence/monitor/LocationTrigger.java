/*
 * Requests low-frequency fused location updates delivered to a broadcast PendingIntent and turns
 * each delivered batch into a location update, or into a test-location trigger while debugging.
 * handleEvent registers and handleRequest unregisters; each passes runApiTask the fused location
 * client, a function that casts its input to that client and starts the call, and a callback that
 * casts the result to a Task and logs a failure. Both build their PendingIntent with
 * buildPendingIntent, so removal targets the same broadcast that registration set up. Broadcasts
 * come back through dispatch under the actions listed by getActions, and lastRegisterTime limits
 * registration to once per 60 seconds.
 */
package app.geofence.monitor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.SystemClock;

import app.util.PlotUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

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
import app.util.ResultCallback;
import app.util.ResultFunction;
import plot.core.BeaconCallback;
import plot.location.LocationFilter;
import plot.location.SlcTrigger;

/**
 * Trigger component listening for Google SLC updates.
 */
public class LocationTrigger extends SlcTrigger {
  /**
   * Request timing in milliseconds: handleEvent uses INTERVAL (6 minutes) as the fastest interval,
   * MAX_INTERVAL (2 hours) as the interval and FASTEST_INTERVAL (60 seconds) as the maximum wait
   * time.
   */
  private static final int FASTEST_INTERVAL = 60 * 1000; // 60 seconds
  private static final int INTERVAL = 6 * 60 * 1000; // 6 minutes
  private static final long MAX_INTERVAL = 120 * 60 * 1000; // 2 hours
  private static final int SMALLEST_DISPLACEMENT = 250; // 250m
  /**
   * Minimum gap between registrations in handleEvent, measured against elapsed realtime.
   */
  private static final int THROTTLE_TIME = 60 * 1000; // 60 seconds
  public final DatabaseHelper database;
  public final GoogleThreadRunner taskExecutor;
  public final LocationFilter locationFilter;
  public final PermissionChecker permissions;
  public final Marker triggers;

  public final UtcClock throttle;
  /**
   * Elapsed-realtime stamp of the last submitted registration; because it starts at construction
   * time, a handleEvent call within the first 60 seconds after construction does nothing.
   */
  public long lastRegisterTime;

  public LocationTrigger(Context context, Preferences settings, LocationFilter locationFilter,
                         GoogleThreadRunner taskExecutor, UtcClock throttle,
                         PermissionChecker permissions, DatabaseHelper database, Marker triggers) {
    // The filter, task runner, clock and permission checker are null-checked with throw null,
    // which raises a NullPointerException; database and triggers are stored as given.
    super(context, settings, triggers);

    if (locationFilter == null)
      throw null;
    if (taskExecutor == null)
      throw null;
    if (throttle == null)
      throw null;
    if (permissions == null)
      throw null;

    this.locationFilter = locationFilter;
    this.taskExecutor = taskExecutor;
    this.permissions = permissions;
    this.throttle = throttle;
    // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so the
    // throttle cannot be skewed by the user changing the time.
    this.lastRegisterTime = SystemClock.elapsedRealtime();
    this.database = database;
    this.triggers = triggers;
  }

  @Override
  public void handleEvent(final int distanceTrigger, final BeaconCallback callback) {
    // Example: a call 45 000 ms after the previous registration returns at once; one at 61 000 ms
    // goes on to the checks below.
    if (SystemClock.elapsedRealtime() - lastRegisterTime < THROTTLE_TIME)
      return;

    // An absent setting counts as enabled, so only an explicit false stops registration; these
    // early returns leave lastRegisterTime unchanged, so the next call is not throttled.
    if (!((SettingsStore) settings).getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(Boolean.TRUE)) {
      PlotUtil.logDebug(context, Absent.INSTANCE,
        "GoogleSlcTrigger", "Cannot register for location updates. Plot is disabled.");
      return;
    }

    if (!((SettingsStore) settings).getBooleanSetting("PLOT_BACKGROUND_LOCATION_ENABLED").orElse(Boolean.TRUE)) {
      PlotUtil.logDebug(context, Absent.INSTANCE,
        "GoogleSlcTrigger", "Cannot register for location updates. Background location is not enabled.");
      return;
    }

    // Background location permission is required because updates arrive through a PendingIntent
    // while the app may not be in the foreground.
    if (!((FeatureGate) permissions).hasBackgroundPermission()) {
      PlotUtil.logDebug(context, Absent.INSTANCE,
        "GoogleSlcTrigger", "Cannot register for location updates. No permission has been granted");
      return;
    }

    final LocationRequest request = new LocationRequest();
    request.setFastestInterval(INTERVAL);
    request.setInterval(MAX_INTERVAL);
    // Emulator testing asks for high accuracy so simulated fixes come through; otherwise low power
    // keeps battery use down.
    if (((SettingsStore) settings).getBooleanSetting("PLOT_EMULATOR_TESTING").orElse(Boolean.FALSE)) {
      request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    } else {
      request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }
    request.setMaxWaitTime(FASTEST_INTERVAL);

    // The displacement grows with the distance trigger but never drops below 250 m; a distance
    // trigger of 800 gives 400 m, and one of 300 gives 250 m.
    final float distance = Math.max(distanceTrigger * 0.5f, SMALLEST_DISPLACEMENT);
    request.setSmallestDisplacement(distance);

    // Opens a logger event that the callback closes in its finally block, so the event ends once
    // the task completes even if the error logging throws.
    callback.begin("GoogleSlcTrigger_register");

    ResultCallback registerCallback = new ResultCallback() {
      @Override
      public void onResult(Object result) {
        Task<Void> task = (Task<Void>) result;

        try {
          if (!task.isSuccessful()) {
            String reason = PlotUtil.failureReason(task.getException());
            PlotUtil.logError(LocationTrigger.this.context, "GoogleSlcTrigger", "Failed to start SLC monitoring: %s", reason);
          }
        } finally {
          callback.end("GoogleSlcTrigger_register");
        }
      }
    };
    ResultFunction registerFunction = new ResultFunction() {
      @Override
      public Object apply(Object input) {
        // Runs inside runApiTask with the client passed in above; the PendingIntent built here
        // must equal the one handleRequest removes.
        return ((FusedLocationProviderClient) input).requestLocationUpdates(request, buildPendingIntent(LocationTrigger.this));
      }
    };
    taskExecutor.runApiTask(LocationServices.getFusedLocationProviderClient(context),
      registerFunction, registerCallback);

    // Stamped when the request is submitted, not when it succeeds, so a failed registration still
    // holds off new attempts for 60 seconds.
    lastRegisterTime = SystemClock.elapsedRealtime();
  }

  @Override
  public void handleRequest(final BeaconCallback callback) {
    // Unregistering checks only the permission, not the enable settings, so updates can be removed
    // after Plot has been disabled.
    if (!((FeatureGate) permissions).hasBackgroundPermission())
      return;

    // The begin and end tags must be the same string for the logger to pair them.
    callback.begin("GoogleSlcTriggerunregister");
    ResultCallback unregisterCallback = new ResultCallback() {
      @Override
      public void onResult(Object result) {
        Task<Void> task = (Task<Void>) result;

        try {
          if (!task.isSuccessful()) {
            String reason = PlotUtil.failureReason(task.getException());
            PlotUtil.logError(LocationTrigger.this.context, "GoogleSlcTrigger", "Failed to stop SLC monitoring: %s", reason);
          }
        } finally {
          callback.end("GoogleSlcTriggerunregister");
        }
      }
    };
    ResultFunction unregisterFunction = new ResultFunction() {
      @Override
      public Object apply(Object input) {
        return ((FusedLocationProviderClient) input).removeLocationUpdates(buildPendingIntent(LocationTrigger.this));
      }
    };
    taskExecutor.runApiTask(LocationServices.getFusedLocationProviderClient(context),
      unregisterFunction, unregisterCallback);
  }

  /**
   * Builds the broadcast PendingIntent used for both requesting and removing updates; each call
   * yields an equal PendingIntent because action, component and request code 0 never change.
   */
  public static PendingIntent buildPendingIntent(LocationTrigger instance) {
    if (instance == null)
      throw null;

    Intent intent = new Intent("com.calravik.google-slc", null,
      instance.context, PlotBroadcastHandler.class);
    // The fused location provider adds the LocationResult as extras, so the PendingIntent must be
    // mutable; FLAG_UPDATE_CURRENT reuses an existing matching one instead of creating a second.
    return PendingIntent.getBroadcast(instance.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
  }

  @Override
  public Collection<String> getActions() {
    // The first action carries real location results; the second only has an effect in debug mode
    // with a test location set.
    return Arrays.asList("com.calravik.google-slc", "plot.testLocation");
  }

  @Override
  public void dispatch(Intent intent, BeaconCallback callback) {
    String action = intent.getAction();
    // The database handle is fetched on every dispatch and passed to processLocationUpdate.
    SQLiteDatabase db = database.getDatabase();

    if ("com.calravik.google-slc".equals(action)) {
      // With debug enabled and a test location stored, a real broadcast is ignored: a short-lived
      // SLC context is created, handed to the sink and expired right away.
      if (((SettingsStore) settings).getBooleanSetting("PLOT_DEBUG_ENABLED").orElse(Boolean.FALSE)) {
        Optional<GeoPoint> testLocation = ((SettingsStore) settings).getTestLocation();
        if (!testLocation.isAbsent()) {
          Optional<PlotContext> context = ((TriggerContextStore) triggers)
              .createContext(TriggerSource.TRIGGER_SLC, LocationTrigger.class);
          ((GeofenceMatchService) sink).onSlcTrigger(callback, context);
          ((TriggerContextStore) triggers).expireContexts(context);
          return;
        }
      }

      // Broadcasts on this action that carry no LocationResult are dropped silently.
      if (!LocationResult.hasResult(intent))
        return;

      LocationResult result = LocationResult.extractResult(intent);
      List<Location> locations = result.getLocations();
      // A single batch can hold several fixes; the filter reduces them to one optional point
      // before processing.
      Optional<GeoPoint> locationOptional = locationFilter.selectBestLocation(locations, Float.MAX_VALUE);
      processLocationUpdate(locationOptional, callback, db);
    } else if ("plot.testLocation".equals(action)) {
      // Without debug enabled or a stored test location, this action does nothing.
      if (((SettingsStore) settings).getBooleanSetting("PLOT_DEBUG_ENABLED").orElse(Boolean.FALSE)) {
        Optional<GeoPoint> testLocation = ((SettingsStore) settings).getTestLocation();
        if (!testLocation.isAbsent()) {
          Optional<PlotContext> context = ((TriggerContextStore) triggers)
              .createContext(TriggerSource.TRIGGER_SLC, LocationTrigger.class);
          ((GeofenceMatchService) sink).onSlcTrigger(callback, context);
          ((TriggerContextStore) triggers).expireContexts(context);
          return;
        }
      }
    }
  }
}
