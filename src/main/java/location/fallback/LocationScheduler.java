/*
 * Decides after each location result how many seconds to wait before the next scheduled location
 * request, and sets a one-shot alarm for a "scheduled-location-update" broadcast. onLocationsReady
 * starts from config.delaySeconds, or from intervalSeconds while charging. With a location it may
 * shorten that wait using the distance to the nearest unoffered notification divided by recent
 * movement speed, unless recent fixes look stalled. It then keeps the wait at least until the
 * earliest nearby geofence cooldown ends. The result is limited to at least intervalSeconds and at
 * most delaySeconds. dispatch turns the alarm broadcast into a geofence trigger through the
 * listener set with setListener.
 */
package location.fallback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import app.database.CooldownRepository;
import app.database.LocationHistory;
import app.database.SettingsStore;
import app.datasync.Marker;
import app.datasync.NotificationsLoadedListener;
import app.datasync.TriggerContextStore;
import app.logging.core.Preferences;
import app.matching.GeofenceMatchService;
import app.matching.FallbackLocationConfig;
import app.plot.model.Coordinates;
import app.plot.model.CooldownGroup;
import app.plot.model.GeoPoint;
import app.plot.model.PlotContext;
import app.plot.model.Region;
import app.plot.model.RegionType;
import app.plot.model.TriggerSource;
import app.system.AlarmScheduler;
import app.system.ContextProvider;
import app.system.UtcClock;
import app.util.PlotUtil;
import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotBroadcastHandler;
import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;
import plot.location.RegionMonitor;
import plot.location.LocationEvent;
import app.util.Absent;
import app.util.EventTracker;
import app.util.Optional;
import app.util.Present;

import java.util.AbstractSequentialList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public final class LocationScheduler implements RegionMonitor, ReceiverRegistry {

    public final Preferences settings;
    public final UtcClock calendarProvider;
    public final AlarmScheduler alarmScheduler;
    public final ContextProvider contextProvider;
    public final Marker jobs;

    public final FallbackLocationConfig config;
    public final Context context;
    public LocationEvent callback;

    public LocationScheduler(
        UtcClock calendarProvider,
        Preferences settings,
        AlarmScheduler alarmScheduler,
        ContextProvider contextProvider,
        FallbackLocationConfig config,
        Context context,
        Marker jobs) {

        // Every dependency is checked for null at construction, so later methods can use them
        // without further checks.
        if (calendarProvider == null) {
            throw new NullPointerException();
        }
        this.calendarProvider = calendarProvider;
        if (settings == null) {
            throw new NullPointerException();
        }
        this.settings = settings;
        if (alarmScheduler == null) {
            throw new NullPointerException();
        }
        this.alarmScheduler = alarmScheduler;
        if (contextProvider == null) {
            throw new NullPointerException();
        }
        this.contextProvider = contextProvider;
        if (config == null) {
            throw new NullPointerException();
        }
        this.config = config;
        if (context == null) {
            throw new NullPointerException();
        }
        this.context = context;
        if (jobs == null) {
            throw new NullPointerException();
        }
        this.jobs = jobs;
    }

    @Override public void onLocationsReady(Optional<GeoPoint> location,
        Optional<List<Region>> visitPotentialMatches,
        Optional<List<Region>> previouslySeenGeofences,
        BeaconCallback start) {
        double nextSpeedCheckpoint;
        double closestTimeCheckpoint;

        // The timestamp is stored first, even when no location is present. settings must be a
        // SettingsStore.
        Calendar now = calendarProvider.utcNow();
        ((SettingsStore) this.settings).putLongSetting("PLOT_LOCATION_TIMESTAMP", now.getTimeInMillis());

        // Both checkpoints start at delaySeconds, for example 900.
        nextSpeedCheckpoint = closestTimeCheckpoint = this.config.delaySeconds;
        // While charging, both checkpoints start at intervalSeconds, and the speed-based
        // shortening below is skipped.
        boolean fallback = this.config.deviceState.isCharging();
        if (fallback) {
            nextSpeedCheckpoint = closestTimeCheckpoint = this.config.intervalSeconds;
        }

        String debug = "";
        if (!location.isAbsent()) {
            debug += "Got location; ";
            GeoPoint geoPoint = location.get();
            // Nearest notification that has not been offered yet
            SQLiteDatabase database = this.config.notificationStore.databaseHelper.getDatabase();
            Cursor cursor = null;
            Optional<Coordinates> point;
            try {
                cursor = database.rawQuery("SELECT latitude, longitude FROM notification WHERE ((offered = 0) OR (offered is NULL) OR (offered = ?)) ORDER BY ((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) LIMIT 1",
                        new String[]{String.valueOf(0), String.valueOf(geoPoint.latitude),
                                String.valueOf(geoPoint.latitude), String.valueOf(geoPoint.longitude),
                                String.valueOf(geoPoint.longitude)});
                if (cursor.moveToFirst()) {
                    point = new Present<>(new Coordinates(cursor.getDouble(0), cursor.getDouble(1)));
                } else {
                    point = Absent.INSTANCE;
                }
            } finally {
                // The cursor is closed in finally, so it is released even if reading a row throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (point.isPresent()) {
                Double d = PlotUtil.distance(geoPoint.latitude, geoPoint.longitude,
                    point.get().latitude, point.get().longitude);
                debug += "Got nearest location distance (" + point.get().toString() + "); ";

                // Stalled when every pair of recent locations lies within their combined accuracy
                LocationHistory history = this.config.locationHistory;
                // Fewer stored fixes than history.scale means the device is not treated as
                // stalled.
                long entries = DatabaseUtils.queryNumEntries(history.database.getDatabase(), "locationhistory");
                boolean stalled;
                if (entries < history.scale) {
                    stalled = false;
                } else {
                    // Both loops walk the list from its end. For each fix, the inner loop compares
                    // it with every fix that follows it, so each pair is checked once. The first
                    // pair farther apart than the sum of their accuracies ends both loops. For
                    // example, fixes 30 apart with accuracies 20 and 15 still count as stalled,
                    // because 30 is not more than 35.
                    LinkedList<Location> recent = (LinkedList<Location>) history.getRecentLocations(history.scale);
                    ListIterator<Location> iterator = recent.listIterator(recent.size());
                    stalled = true;
                    for (int i = 0; i < history.scale && iterator.hasPrevious() && stalled; i++) {
                        Location current = iterator.previous();
                        ListIterator<Location> others = recent.listIterator(recent.size());
                        for (int j = 0; j < i && others.hasPrevious() && stalled; j++) {
                            Location other = others.previous();
                            double between = PlotUtil.distance(current.getLatitude(), current.getLongitude(),
                                    other.getLatitude(), other.getLongitude());
                            stalled = between <= other.getAccuracy() + current.getAccuracy();
                        }
                    }
                }

                // When stalled, the speed-based shortening is skipped, but the cooldown step below
                // still runs.
                if (stalled) {
                    debug += "Stalled!";
                } else {
                    // At least config.locationHistory.offset stored fixes are needed for a speed
                    // estimate. With fewer, both checkpoints fall back to intervalSeconds.
                    if (DatabaseUtils.queryNumEntries(this.config.locationHistory.database.getDatabase(),
                            "locationhistory") >= this.config.locationHistory.offset) {
                        Location previous = null;
                        double totalDistance = 0.0;
                        long totalTime = 0L;
                        for (Location current : (AbstractSequentialList<Location>) this.config.locationHistory
                                .getRecentLocations(this.config.locationHistory.offset)) {
                            if (previous != null) {
                                double between = PlotUtil.distance(previous.getLatitude(), previous.getLongitude(),
                                        current.getLatitude(), current.getLongitude());
                                // Taking the absolute time difference makes the total time
                                // independent of the order of the list.
                                long elapsed = Math.abs(current.getTime() - previous.getTime());
                                totalDistance += between;
                                totalTime += elapsed;
                            }
                            previous = current;
                        }
                        // Speed is total distance over total seconds. For example, 600 over 300000
                        // ms gives 2.0. A total time of 0 gives 0.
                        double movementSpeed = totalTime > 0L ? totalDistance / (totalTime / 1000.0) : 0.0;
                        // The floor of 0.5 keeps the division below from dividing by zero and
                        // bounds the wait it produces.
                        movementSpeed = Math.max(movementSpeed, 0.5);
                        debug += "Speed " + movementSpeed + "; ";
                        // A speed at or above maxSpeedMs, a fix less accurate than minAccuracy, or
                        // charging each keep the starting checkpoint.
                        if (movementSpeed < this.config.maxSpeedMs) {
                            if (geoPoint.accuracy <= this.config.minAccuracy && !fallback) {
                                // For example, a distance of 3000 at a speed of 2 with maxAccuracy
                                // 5 gives 300 seconds.
                                nextSpeedCheckpoint = d / movementSpeed / this.config.maxAccuracy;
                            }
                        }
                    } else {
                        debug += "Not enough locations!";
                        closestTimeCheckpoint = nextSpeedCheckpoint = this.config.intervalSeconds;
                    }
                }
            }
        }

        if (!location.isAbsent()) {
            GeoPoint loc = location.get();

            // Five years, in seconds
            double when = 1.5768E8;
            // Geofences already entered are passed to loadEligible along with the location. start
            // must be an EventTracker.EventLogger.
            Set<String> ids = this.config.regionStore.getEntered(RegionType.GEOFENCE);
            EventTracker.EventLogger logger = (EventTracker.EventLogger) start;
            logger.begin("NotificationsLoaded");

            // Earliest moment at which a nearby geofence is out of cooldown
            List<Region> reach = this.config.notificationStore
                    .loadEligible(loc, 100,
                            true,
                            RegionType.GEOFENCE, ids,
                            new NotificationsLoadedListener(this.config.context, logger));

            // With no eligible regions, when becomes 0, so the result below equals the speed-based
            // checkpoint.
            if (reach.isEmpty()) {
                when = 0;
            } else {
                for (Region nearby : reach) {
                    // A region's delay is the largest value of group.seconds plus the seconds left
                    // until that group's stored expiry, over the groups that have one. A region
                    // with no stored cooldown keeps 0, which drives when to 0. For example, an
                    // expiry 120 s ahead with group.seconds 600 gives 720.
                    double delay = 0;
                    if (nearby.cooldownGroups != null) {
                        for (CooldownGroup group : nearby.cooldownGroups) {
                            Optional<Long> cooldownExpiry =
                                    ((CooldownRepository) this.config.cooldownRepository).getCooldown(group.id);
                            if (!cooldownExpiry.isAbsent()) {
                                Calendar utcNow = this.config.clock.utcNow();
                                double delayInSeconds =
                                        (double)(cooldownExpiry.get() - utcNow.getTimeInMillis()) / 1000.0;
                                double scheduledTime = group.seconds + delayInSeconds;
                                delay = Math.max(delay, scheduledTime);
                            }
                        }
                    }

                    when = Math.min(when, delay);
                }
            }
            // The wait covers both the speed-based checkpoint and the earliest cooldown end. For
            // example, the maximum of 0 and 300 is 300.
            closestTimeCheckpoint = Math.max(when, nextSpeedCheckpoint);
        }

        // This and the next step limit the wait. Continuing the example with intervalSeconds 60
        // and delaySeconds 900: the maximum of 300 and 60 is 300, and the minimum of 900 and 300
        // schedules the alarm in 300 seconds.
        nextSpeedCheckpoint = Math.max(
                closestTimeCheckpoint, this.config.intervalSeconds);

        scheduleAlarm(Math.min(this.config.delaySeconds, nextSpeedCheckpoint));
    }

    /**
     * A failed location uses delaySeconds directly, without the interval floor.
     */
    @Override public void onFailure(BeaconCallback start) {
        this.scheduleAlarm(this.config.delaySeconds);
    }

    @Override public void setListener(LocationEvent callback) {
        this.callback = callback;
    }

    public final void scheduleAlarm(double seconds) {

        // Math.round takes the nearest whole second, so 299.6 becomes 300.
        long delayInSeconds = Math.round(seconds);
        PlotUtil.logDebug(context, Absent.INSTANCE, "LocationSchedulerService",
                "Next location will be requested in %d seconds.", delayInSeconds);

        Intent intent = new Intent("com.calravik.scheduled-location-update",
            null, context, PlotBroadcastHandler.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(contextProvider.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling the matching PendingIntent before scheduling replaces any alarm that is still
        // pending instead of adding a second one.
        this.alarmScheduler.alarmManager.cancel(pendingIntent);

        this.alarmScheduler.scheduleAt(delayInSeconds, pendingIntent);
    }

    @Override public Collection<String> getActions() {
        return Collections.singleton("com.calravik.scheduled-location-update");
    }

    /**
     * setListener must have been called first with a GeofenceMatchService. jobs must be a
     * TriggerContextStore. The trigger context is created for this run and expired after
     * onGeofenceTrigger returns.
     */
    @Override public void dispatch(Intent intent, BeaconCallback start) {
        String action = intent.getAction();
        if ("com.calravik.scheduled-location-update".equals(action)) {
            Optional<PlotContext> context =
                    ((TriggerContextStore) this.jobs).createContext(TriggerSource.TRIGGER_JOB, Plot.class);
            ((GeofenceMatchService) this.callback).onGeofenceTrigger(start, context);
            ((TriggerContextStore) this.jobs).expireContexts(context);
        }
    }
}
