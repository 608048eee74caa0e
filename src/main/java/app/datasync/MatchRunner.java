/*
 * Records match-run diagnostics for regions in the notification_status table and in settings.
 * evaluateMatch stores one row with a reason for each eligible region. completeRun archives the
 * current run's rows for a region type, then refreshes beacon distances and the last acquired
 * location. clearRun discards the rows of the run in progress. evaluateMatch, completeRun,
 * clearRun and the two failure setters write nothing when enabled is false. recentLocations is the
 * position list that completeRun reads and trims.
 */
package app.datasync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.app.NotificationManagerCompat;

import plot.core.TaskRunner;
import app.database.NotificationStatusRepository;
import app.database.RegionStateStore;
import app.database.SettingsStore;
import app.logging.core.NotificationRepository;
import app.logging.core.SentNotificationStore;
import app.logging.core.Preferences;
import app.logging.core.NotificationStatusStore;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;
import app.plot.model.Coordinates;
import app.plot.model.FailureReason;
import app.plot.model.GeoPoint;
import app.plot.model.NotificationStatus;
import app.plot.model.Region;
import app.plot.model.RegionType;
import app.system.UtcClock;

import app.util.PlotUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Manages match run lifecycle.
 */
public class MatchRunner implements TriggerMarker {

    /**
     * Records the outcome of evaluating a region for the match run status.
     *
     * @param region       region to be evaluated for matching
     * @param goodAccuracy true if current location update was good enough to be used
     * @param position     the current position
     */
    public void evaluateMatch(final Region region, final boolean beforeExit, final boolean inRegion, final boolean goodAccuracy,
                              final GeoPoint position, final RegionType type) {
        // Expired regions get no row at all, not even an inaccuracy reason.
        if (region.expired) {
            return;
        }

        // A poor fix is recorded as INACCURATE_LOCATION without looking at the entry/exit flags.
        if (!goodAccuracy) {
            if (isEligible(region)) {
                sendMatch(region, FailureReason.INACCURATE_LOCATION.message, position);
            }
            return;
        }


        if (isEligible(region)) {
            // The two flags pick one of four reasons; e.g. beforeExit=true and inRegion=false
            // records EXIT_STILL_IN_GEOFENCE, while both false records EXIT_NOT_IN_GEOFENCE.
            if (beforeExit && inRegion) {
                sendMatch(region, FailureReason.ENTER_STILL_IN_GEOFENCE.messageFor(type), position);
            } else if (beforeExit) {
                sendMatch(region, FailureReason.EXIT_STILL_IN_GEOFENCE.messageFor(type), position);
            } else if (inRegion) {
                sendMatch(region, FailureReason.ENTER_NOT_IN_GEOFENCE.messageFor(type), position);
            } else {
                sendMatch(region, FailureReason.EXIT_NOT_IN_GEOFENCE.messageFor(type), position);
            }

        }
    }

    /**
     * Completes the match run for the given region type: archives the latest results,
     * updates beacon distances and stores the last acquired location.
     */
    public void completeRun(final RegionType type) {
        // Returns before touching the clock, settings or database when recording is disabled.
        if (!enabled) {
            return;
        }
        // The run time is stored per type, under PLOT_LAST_MATCH_RUN_REGION_ plus the type label,
        // formatted with the store's dateFormat.
        Date time = clock.utcNow().getTime();
        ((SettingsStore) prefs).putSetting("PLOT_LAST_MATCH_RUN_REGION_" + type.label, ((SettingsStore) prefs).dateFormat.format(time));

        SQLiteDatabase db = ((NotificationStatusRepository) store).database.getDatabase();
        // Deletes the previous archive before archiving, so these two statements must stay in this
        // order; swapping them would delete the rows just moved to 0.
        db.execSQL("DELETE FROM notification_status where is_latest_match_run = 0 and type=? ",
                new Object[]{type.label});

        // Flag 1 marks rows of the run in progress, and flag 0 marks the last finished run that
        // MatchRunTask displays.
        db.execSQL("UPDATE notification_status set is_latest_match_run = 0 where is_latest_match_run = 1 and type=? ",
                new Object[]{type.label});

        // Distances use the list's last element, while the location saved below uses its first.
        Optional lastLocation = recentLocations.isEmpty() ?
                Absent.INSTANCE : new Present<GeoPoint>(recentLocations.getLast());

        if (!lastLocation.isAbsent()) {
            NotificationStatusRepository repository = (NotificationStatusRepository) this.store;
            // Only archived BEACON rows are updated, whatever type this run completed.
            Cursor cursor = repository.database.getDatabase()
                    .rawQuery("SELECT * FROM notification_status where is_latest_match_run = 0 and type= ?",
                            new String[]{RegionType.BEACON.label});
            ArrayList beaconStatuses;
            try {
                beaconStatuses = new ArrayList();
                while (cursor.moveToNext()) {
                    beaconStatuses.add(repository.readNotificationStatus(cursor));
                }
            } finally {
                cursor.close();
            }

            for (NotificationStatus status : (ArrayList<NotificationStatus>) beaconStatuses) {
                Coordinates location = (Coordinates) lastLocation.get();
                // The distance is truncated to int before storage, so 12.9 becomes 12.
                double distance = PlotUtil.distance(location.latitude, location.longitude, status.latitude, status.longitude);
                ((NotificationStatusRepository) this.store).database.getDatabase()
                        .execSQL("UPDATE notification_status set distance = ? where id = ?",
                                new Object[]{(int) distance, status.id });
            }
        }

        // Trims at most one element per run and never empties the list; e.g. [A, B, C] becomes [A,
        // B] and A is saved as "latitude:longitude:accuracy", while a single [A] stays as it is
        // and A is saved.
        if (recentLocations.size() > 1) {
            recentLocations.removeLast();
        }

        if (!recentLocations.isEmpty()) {
            GeoPoint firstLocation = recentLocations.getFirst();
            SettingsStore settingsStore = (SettingsStore) this.prefs;
            settingsStore.putSetting("PLOT_LAST_LOCATION_ACQUIRED",firstLocation.latitude + ":" + firstLocation.longitude + ":" + firstLocation.accuracy);
        }
    }

    /**
     * Deletes the in-progress rows (flag 1) of one type, leaving the archived run shown by
     * MatchRunTask untouched.
     */
    public void clearRun(final RegionType type) {
        if (enabled) {
            ((NotificationStatusRepository) store).database.getDatabase()
                    .execSQL("DELETE FROM notification_status where is_latest_match_run = 1 and type=?",
                              new Object[]{type.label});
        }
    }

    /**
     * Sets match run failure reason to be location permission not granted.
     * @param failed true if location permission is not granted
     */
    public void setPermissionFailed(final boolean failed) {
        // Stored as the string "true" or "false"; MatchRunTask reads it as a boolean failure
        // reason and checks it before the no-location flag.
        if (enabled) {
            ((SettingsStore) prefs).putSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION_PERMISSION", failed ? "true" : "false");
        }
    }

    /**
     * Sets match run failure reason to be no location available.
     * @param failed true if location is not provided by the platform
     */
    public void setLocationFailed(final boolean failed) {
        if (enabled) {
           ((SettingsStore) prefs).putSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION", failed ? "true" : "false");
        }

    }

    /**
     * Not final and created empty by the constructor; within this class only completeRun reads or
     * trims it.
     */
    public LinkedList<GeoPoint> recentLocations;

    public final UtcClock clock;
    public final NotificationRepository repository;
    public final NotificationStatusStore store;
    public final SentNotificationStore sentStore;
    public final boolean enabled;
    public final Context context;
    public final RegionStateStore cache;

    public final Preferences prefs;

    public final TaskRunner taskRunner;

    /**
     * Constructs a MatchRunner object.
     *
     * @param store     database store for current/historical match run data
     * @param prefs     settings store for match run data
     * @param sentStore database store for sent notification data
     * @param clock     provides access to system time
     * @param enabled   true if match run results are recorded
     */
    public MatchRunner(final NotificationStatusStore store, final Preferences prefs,
                       final NotificationRepository repository, final SentNotificationStore sentStore,
                       final UtcClock clock, final TaskRunner taskRunner,
                       final Context context,
                       final RegionStateStore cache,
                       final boolean enabled) {
        super();
        // throw null raises a NullPointerException, so each required dependency fails fast here;
        // context is the only reference not checked.
        if (store == null) {
            throw null;
        }
        this.store = store;
        if (prefs == null) {
            throw null;
        }
        this.prefs = prefs;
        if (repository == null) {
            throw null;
        }
        this.repository = repository;
        if (sentStore == null) {
            throw null;
        }
        this.sentStore = sentStore;
        if (clock == null) {
            throw null;
        }
        this.clock = clock;
        if (taskRunner == null) {
            throw null;
        }
        this.taskRunner = taskRunner;

        this.context = context;

        if (cache == null) {
            throw null;
        }
        this.cache = cache;
        this.enabled = enabled;
        this.recentLocations = new LinkedList<GeoPoint>();
    }

    public interface Listener {
    }

    /**
     * Distance runs from the current position to the region's location. When the app's
     * notifications are disabled, the given reason is replaced by NO_NOTIFICATION_PERMISSIONS. It
     * does not check enabled itself; evaluateMatch calls it only for eligible regions.
     */
    public final void sendMatch(final Region region, final String reason, final GeoPoint currentLocation) {
        final double distance = PlotUtil.distance(currentLocation, region.location);

        boolean has = NotificationManagerCompat.from(this.context).areNotificationsEnabled();
        if(has) {
            ((NotificationStatusRepository) store).insertNotificationStatus(new NotificationStatus(region, distance, reason));
        } else {
            ((NotificationStatusRepository) store).insertNotificationStatus(new NotificationStatus(region, distance, FailureReason.NO_NOTIFICATION_PERMISSIONS.message));
        }
    }

    /**
     * A region counts only when recording is enabled and it is neither blocked nor paused.
     */
    public final boolean isEligible(final Region region) {
        return enabled && !region.blocked && !region.paused;
    }

    public final void updateReason(final String notificationId, final String reason) {
        // Only rows of the run in progress (flag 1) are changed. Nothing is written while
        // notifications are disabled, so the NO_NOTIFICATION_PERMISSIONS reason from sendMatch is
        // kept.
        boolean has = NotificationManagerCompat.from(this.context).areNotificationsEnabled();
        if(has) {
            SQLiteDatabase db = ((NotificationStatusRepository) store).database.getDatabase();

            db.execSQL("UPDATE notification_status set reason = ? where is_latest_match_run = 1 and id = ?", new String[] { reason, notificationId});
        }
    }
}
