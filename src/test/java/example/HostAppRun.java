package example;

import static com.calravik.retail.android.PlotTestSupport.settle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.database.SqlEventStore;
import app.logging.files.FileLogger;
import app.matching.GeofenceMatchService;
import app.plot.integration.ServiceRegistry;
import app.plot.model.Event;
import app.store.client.lib.controller.geofencing.plot.PlotSettings;

import com.calravik.retail.android.PlotTestSupport;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.WorkContentProvider;
import app.util.PlotUtil;
import com.google.gson.JsonObject;
import com.telbero.android.lib.controller.geofencing.calravik.SGPlotConfigHook;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collection;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import standin.backend.BackendStandIn;

/**
 * Runs the SDK as its host app does, under Robolectric, against the backend stand-in serving
 * campaigns.json (a geofence notification, a geotrigger, a beacon region), and prints what the SDK
 * did. Not a test: run it with scripts/start.sh (mvn -Pstart test).
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppRun {
    /**
     * The alarm action of the fallback provider's scheduled location check, the same string
     * FallbackLocationTest uses.
     */
    static final String CHECK = "com.calravik.scheduled-location-update";

    final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        BackendStandIn backend = new BackendStandIn(0, Paths.get("src/test/java/example/campaigns.json"));
        backend.start();
        try {
            start(backend);
        } finally {
            backend.stop();
        }
    }

    void start(BackendStandIn backend) throws Exception {
        say("Backend stand-in at " + backend.baseUrl());
        // The host app: its token, its config hook, location permission granted by the user.
        PlotSettings.publicToken = "example-token";
        // Registered before the content provider is set up, so this receiver is in place when the
        // provider sends the config hook.
        context.registerReceiver(new SGPlotConfigHook(), new IntentFilter(PlotUtil.packageScopedName(context, "plot.ConfigHook")),
                Context.RECEIVER_NOT_EXPORTED);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The SDK reads its configuration from assets/plotconfig.json; the stand-in's port is only
        // known now, so its apiBaseUrl is set on that configuration before the process starts.
        ServiceRegistry.initialize(context);
        ServiceRegistry.instance.configuration.setApiBaseUrl(backend.baseUrl());
        // The SDK's debug lines go to its log file too (as with "debug": true in plotconfig.json).
        PlotUtil.debugMode = true;

        // Process start: Android creates the provider, which sends work-initialize and the config hook.
        Robolectric.setupContentProvider(WorkContentProvider.class);
        // Waits for the provider's work to set pluginInterface, for at most 300 rounds (about 3 s
        // of sleep). The run goes on even if it is still null.
        for (int i = 0; i < 300 && ServiceRegistry.instance.pluginInterface == null; i++) {
            settle();
            Thread.sleep(10);
        }
        settle();
        say("Location provider chosen by ServiceRegistry: "
                + ServiceRegistry.instance.getLocationComponents().getClass().getName());

        // Enabling schedules a first forced match 5 s on: it takes the device's location, syncs
        // (the stand-in answers with the campaigns near it) and matches. The device is in town,
        // 1 km from the store.
        deviceAt(52.379, 4.890);
        // Advances the main looper's clock by the 5 s, so the forced match scheduled by enabling
        // runs now rather than in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        GeofenceMatchService matching = ServiceRegistry.instance.getGeofenceMatchService();
        for (int i = 0; i < 200 && (backend.events().isEmpty() || matching.matchRunning); i++) {
            waitFor(100);
        }

        // The device walks into the store; the fallback provider's scheduled location check runs
        // as its alarm fires (the SDK reuses a location for 10 s of wall-clock time, hence the wait).
        deviceAt(52.3701, 4.8901);
        // 10.5 s, just past the 10 s a location is reused, so the check takes the new fix.
        waitFor(10500);
        // If the check is not scheduled, fire only prints a line and the run goes on.
        fire(CHECK);
        waitFor(1500);

        // The log file is named from the logger's prefix, its suffix and today's date. It is
        // absent if nothing was written today.
        File log = FileLogger.fileFor(PlotUtil.fileLogger.filePrefix, PlotUtil.fileLogger.fileSuffix, new Date());
        say("--- SDK log (" + log + ")");
        if (log.exists()) {
            for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                say(line);
            }
        }
        say("--- Logcat");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only the SDK's own tags are printed.
            if (item.tag.startsWith("Plot/") || item.tag.startsWith("Storefront/")) {
                say(item.tag + ": " + item.msg);
            }
        }
        say("--- Notifications posted");
        for (Notification notification : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            say(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        say("--- Geotriggers sent");
        for (SentGeotrigger geotrigger : sentGeotriggers()) {
            say(geotrigger.name + " (" + geotrigger.regionType + " " + geotrigger.regionId + "): " + geotrigger.data);
        }
        say("--- Events received by the stand-in");
        for (JsonObject event : backend.events()) {
            say(event.get("name").getAsString() + " " + event.get("properties"));
        }
        // The match's events go with the next sync, 5 minutes on at the earliest.
        StringBuilder queued = new StringBuilder();
        // The event store is read as a SqlEventStore to list what is still queued.
        for (Event event : ((SqlEventStore) ServiceRegistry.instance.eventStore).getEvents()) {
            // A separator goes before every type but the first, e.g. "a, b".
            queued.append(queued.length() == 0 ? "" : ", ").append(event.type);
        }
        say("--- Events queued for the next sync: " + queued);
    }

    /**
     * Turns location and the GPS provider on at every call, and stamps the fix with both
     * wall-clock time and elapsed realtime, so the SDK sees a current fix.
     */
    void deviceAt(double latitude, double longitude) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        say("Device location: " + latitude + ", " + longitude);
    }

    Collection<SentGeotrigger> sentGeotriggers() throws Exception {
        return PlotTestSupport.offMainThread(() -> ServiceRegistry.instance.pluginInterface.getSentGeotriggers());
    }

    /** Fires the scheduled alarm of the action, as AlarmManager would. */
    void fire(String action) throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only the first alarm whose saved intent has the action is sent. Alarms without a
        // PendingIntent are passed over.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
                // Lets the receivers of the sent intent run before returning.
                settle();
                return;
            }
        }
        say("(no alarm for " + action + ")");
    }

    /** Lets HTTP replies arrive and be handled on the main looper and the task thread. */
    void waitFor(long millis) throws Exception {
        // Measured in wall-clock time, not Robolectric's clock. The 10 ms sleeps let the task
        // thread and HTTP replies progress between settles.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            settle();
            Thread.sleep(10);
        }
    }

    static void say(String line) {
        System.out.println(line);
    }
}
