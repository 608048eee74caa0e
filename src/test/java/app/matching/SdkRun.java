package app.matching;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.database.SettingsStore;
import app.datasync.QueuedTask;
import app.datasync.TaskExecutor;
import app.plot.integration.ServiceRegistry;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.PlotTestSupport;

/**
 * One SDK process under Robolectric (no Play services, no HMS: the fallback framework), enabled,
 * with a recent data update so matches run on the stored notifications without a sync.
 */
public final class SdkRun {
    public static final String APP_GROUP = "00000000000000000000000000000000";

    public final Application context = RuntimeEnvironment.getApplication();
    public final ServiceRegistry registry;

    public SdkRun(boolean locationPermission) throws Exception {
        if (locationPermission) {
            // Granted before the registry starts, so start-up already sees the permissions.
            shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        ServiceRegistry.ensureSecondary(context);
        // ensureSecondary fills the static instance read here.
        registry = ServiceRegistry.instance;
        setting("PLOT_SERVICE_ENABLED", "true");
        // Current wall-clock millis, so the stored notifications count as freshly updated.
        setting("PLOT_NOTIFICATIONS_TIMESTAMP", "" + System.currentTimeMillis());
    }

    public void setting(final String key, final String value) throws Exception {
        // Every store and database access runs on the task thread, and the caller waits for it.
        onTaskThread(new Runnable() {
            @Override
            public void run() {
                ((SettingsStore) registry.preferences).putSetting(key, value);
            }
        });
    }

    public void exec(final String sql, final Object... args) throws Exception {
        onTaskThread(new Runnable() {
            @Override
            public void run() {
                // The args are bound as SQL parameters, not spliced into the text.
                registry.databaseHelper.getDatabase().execSQL(sql, args);
            }
        });
    }

    public int count(final String table) throws Exception {
        final int[] count = new int[1];
        onTaskThread(new Runnable() {
            @Override
            public void run() {
                // The table text is spliced in, so callers can append a WHERE clause. COUNT(*)
                // always yields one row.
                Cursor cursor = registry.databaseHelper.getDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
                cursor.moveToFirst();
                count[0] = cursor.getInt(0);
                cursor.close();
            }
        });
        return count[0];
    }

    /** handler type 1 notification, 2 landing page, 3 app link, 4 geotrigger; no app-wide cooldown. */
    public void campaign(int rowId, String serverId, int handlerType, String data, int triggerOnExit, int dwellingMinutes)
            throws Exception {
        // ignore_app_cooldown 1 keeps any app-wide cooldown out of these matches.
        exec("INSERT INTO campaign(id, server_id, message, handler_type, data, trigger_on_exit, dwelling_minutes, ignore_app_cooldown) "
                + "VALUES (?, ?, 'Hello', ?, ?, ?, ?, 1)", rowId, serverId, handlerType, data, triggerOnExit, dwellingMinutes);
    }

    public void geofence(int id, int campaignRowId, String geofenceId, double lat, double lon, int radius) throws Exception {
        // Twice the radius in degrees at about 111000 m per degree: 200 m gives about 0.0036.
        double box = radius * 2 / 111000.0;
        exec("INSERT INTO notification(id, campaignid, geofence_id, latitude, longitude, match_range, match_range_lat, match_range_long) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", id, campaignRowId, geofenceId, lat, lon, radius, box, box);
    }

    public void cooldownGroup(String id, int seconds) throws Exception {
        exec("INSERT INTO cooldown_group(id, value) VALUES (?, ?)", id, seconds);
    }

    /** The device's current fix, as LocationManager reports it. */
    public void fix(double lat, double lon, float accuracy) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are switched on before the fix is simulated from that
        // provider.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Both clocks are set to now, so the fix reads as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    /** An SDK broadcast, as an alarm or the SDK itself sends it; delivered and run to rest. */
    public void send(String action) throws Exception {
        // The explicit component reaches the SDK receiver without any intent filter.
        send(new Intent(action, null, context, PlotBroadcastHandler.class));
    }

    public void send(Intent intent) throws Exception {
        context.sendBroadcast(intent);
        settle();
    }

    /** Delivers pending broadcasts and lets the task thread finish what they queued. */
    public void settle() throws Exception {
        PlotTestSupport.settle();
    }

    public List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Seconds from now to the scheduled alarm of the action, or -1 when none is set. */
    public long alarmIn(String action) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                // Alarms are compared against elapsed realtime; milliseconds are truncated to
                // whole seconds.
                return (alarm.triggerAtTime - SystemClock.elapsedRealtime()) / 1000;
            }
        }
        return -1;
    }

    /** Fires the scheduled alarm of the action, as AlarmManager would. */
    public void fire(String action) throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                // Only the first matching alarm fires.
                alarm.operation.send();
                settle();
                return;
            }
        }
        throw new AssertionError("no alarm for " + action);
    }

    public void onTaskThread(final Runnable call) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // A failure is kept and rethrown on the caller's thread, since a throw on the task thread
        // alone would not fail the test.
        final RuntimeException[] failure = new RuntimeException[1];
        ((TaskExecutor) registry.taskRunner).enqueue(new QueuedTask() {
            @Override
            public void execute() {
                try {
                    call.run();
                } catch (RuntimeException e) {
                    failure[0] = e;
                } finally {
                    // Counted down in finally, so the wait ends even when the call throws.
                    done.countDown();
                }
            }
        });
        // The 5 s limit fails the test instead of hanging on a stuck queue.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw failure[0];
        }
    }

}
