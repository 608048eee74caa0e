package app.geofence.monitor;

import static com.calravik.retail.android.PlotTestSupport.drain;
import static com.calravik.retail.android.PlotTestSupport.onTaskThread;

import com.calravik.retail.android.PlotTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.database.SettingsStore;
import app.plot.integration.ServiceRegistry;
import app.plot.model.BeaconTrigger;
import app.plot.model.Coordinates;
import app.plot.model.CooldownGroup;
import app.plot.model.GeoPoint;
import app.plot.model.PlotContext;
import app.plot.model.Region;
import app.plot.model.SegmentationProperty;
import app.plot.model.Timespan;
import app.util.Absent;
import app.util.EventTracker;
import app.util.Optional;
import app.util.Present;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import app.util.PlotUtil;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.nearby.messages.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import plot.core.BeaconCallback;
import plot.location.LocationObserver;

/**
 * The Play services provider as ServiceRegistry joins it. Robolectric's Play services answer
 * "available" to the public check (shadow below) but fail every API call, as a device whose Play
 * services cannot serve the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GmsProviderTest.PlayServicesAvailable.class)
public class GmsProviderTest {

    /** Reports Play services as installed and usable. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesAvailable {
        /**
         * Makes the availability check succeed, so the registry picks the Play services provider.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private Application context;
    private ServiceRegistry registry;

    @Before
    public void playServicesDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Fine and background location plus location switched on let the provider start
        // monitoring.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Any WorkManager from an earlier test is dropped first, since WorkManager.initialize may
        // run only once per process.
        PlotTestSupport.dropWorkManager();
        WorkManager.initialize(context, new Configuration.Builder()
                .setDefaultProcessName(Application.getProcessName()).build());
        ServiceRegistry.ensureSecondary(context);
        registry = ServiceRegistry.instance;
        // Runs what setup queued, so each test starts with no pending tasks.
        drain();
    }

    @After
    public void dropRegistry() throws Exception {
        PlotTestSupport.reset();
        PlotTestSupport.dropWorkManager();
    }

    @Test
    public void playServicesAreChosenWhenAvailable() {
        assertTrue(registry.getLocationComponents() instanceof MonitoringServiceFactory);
    }

    @Test
    public void workInitializeSchedulesThePeriodicWork() throws Exception {
        // Nothing is scheduled until the initialize broadcast arrives.
        assertTrue(workFor("Plot-Refresh").isEmpty());

        deliver(new Intent("com.calravik.work-initialize"));

        for (String name : new String[]{"Plot-Efficient-Dataupdate", "Plot-Fallback-Dataupdate", "Plot-Refresh"}) {
            assertEquals(name, WorkInfo.State.ENQUEUED, workFor(name).get(0).getState());
        }
    }

    @Test
    public void eachJobReachesItsHandler() throws Exception {
        final List<String> calls = new ArrayList<>();
        // The listener records which path each job takes: onAvailable for a refresh, onUnavailable
        // for a data update.
        registry.getLocationComponents().getSource().listener = new LocationObserver() {
            @Override
            public void onAvailable(BeaconCallback result, Optional<PlotContext> context) {
                calls.add("refresh");
            }

            @Override
            public void onUnavailable(BeaconCallback result, Optional<PlotContext> context) {
                calls.add("data update");
            }
        };

        for (String work : new String[]{"Plot-Efficient-Dataupdate", "Plot-Refresh", "Plot-Dwell-Check", "Plot-Retry-Dataupdate"}) {
            deliver(new Intent("com.calravik.work-trigger").putExtra("extra-work-name", work));
        }

        // Both data update jobs take the data update path. Refresh and dwell check both take the
        // refresh path.
        assertEquals(Arrays.asList("data update", "refresh", "refresh", "data update"), calls);
        // a retry counts as one more failed sync
        assertEquals(1, (int) onTaskThread(() -> settings().getIntSetting("PLOT_NOTIFICATION_FAILURE_COUNT").orElse(0)));
    }

    @Test
    public void aGeofenceTransitionRunsAMatch() throws Exception {
        onTaskThread(() -> { settings().setServiceEnabled(true); return null; });

        deliver(geofenceTransition(Geofence.GEOFENCE_TRANSITION_ENTER));

        // An enter transition with the service on records a match time.
        assertFalse(lastMatch().isAbsent());
    }

    @Test
    public void aDwellTransitionRunsNoMatch() throws Exception {
        onTaskThread(() -> { settings().setServiceEnabled(true); return null; });

        deliver(geofenceTransition(Geofence.GEOFENCE_TRANSITION_DWELL));

        // A dwell transition leaves the match time unset.
        assertTrue(lastMatch().isAbsent());
    }

    private static Intent geofenceTransition(int transition) {
        // The request id keeps the "campaign;region" form. The geofence goes into the extras
        // serialized, as a Play services PendingIntent delivers it.
        Geofence region = new Geofence.Builder().setRequestId("campaign;region").setCircularRegion(52.0, 4.0, 100f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
        return new Intent("plot.GeofenceIntentHandler.geofenceTrigger")
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list",
                        new ArrayList<>(Collections.singletonList(SafeParcelableSerializer.serializeToBytes((SafeParcelable) region))));
    }

    @Test
    public void theCenterGeofenceReachesTheFarthestKeptRegion() throws Exception {
        GeoPoint here = new GeoPoint(52.0, 4.0, 10f);
        // room for two regions besides the center and exit geofences: the outer region is dropped
        onTaskThread(() -> { settings().putIntSetting("PLOT_MAX_GEOFENCES_MONITORED", 4); return null; });
        onTaskThread(() -> {
            // a at 1000 m and b at 2000 m are kept; c at 5000 m no longer fits. The center
            // geofence reaches b, within 1 m.
            registry.getLocationComponents().createCallback(registry.databaseHelper).onLocationsReady(new Present<>(here),
                    new Present<>(Arrays.asList(regionNorth("a", 1000), regionNorth("b", 2000))),
                    new Present<>(Collections.singletonList(regionNorth("c", 5000))), logger());
            return null;
        });
        assertEquals(2000, distanceTrigger(), 1);

        // never below 250 m
        onTaskThread(() -> {
            registry.getLocationComponents().createCallback(registry.databaseHelper).onLocationsReady(new Present<>(here),
                    new Present<>(Collections.singletonList(regionNorth("a", 50))),
                    new Present<>(Collections.<Region>emptyList()), logger());
            return null;
        });
        assertEquals(250, distanceTrigger());
    }

    private int distanceTrigger() throws Exception {
        return onTaskThread(() -> settings().getIntSetting("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER").get());
    }

    @SuppressWarnings("unchecked")
    private static Region regionNorth(String id, double metres) {
        // Metres north converted to latitude with a mean Earth radius of 6371008.8 m. One degree
        // is about 111,195 m, so 1000 m adds about 0.00899°.
        double latitude = 52.0 + metres / (6371008.8 * Math.PI / 180);
        return new Region("campaign", new Present<>(id), new Present<>(new Coordinates(latitude, 4.0)),
                Absent.INSTANCE, Absent.INSTANCE, "message",
                Collections.<CooldownGroup>emptyList(), "data", "name", new Present<>(100), false, 0,
                Collections.<Timespan>emptyList(), false, false, false, false, Collections.<String>emptyList(),
                Collections.<SegmentationProperty>emptyList(), id.hashCode(), Absent.INSTANCE,
                Absent.INSTANCE, Collections.<String, String>emptyMap(),
                Collections.<String, String>emptyMap(), false);
    }

    @Test
    public void beaconMajorAndMinorAreReadUnsigned() {
        BeaconMonitoringService beacons = (BeaconMonitoringService) registry.getLocationComponents().getRegistry().get();
        UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        // 16 UUID bytes, then major 7 and minor 0xffff in two bytes each: 20 bytes. As a short,
        // 0xffff is -1.
        byte[] id = ByteBuffer.allocate(20).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 7).putShort((short) 0xffff).array();

        beacons.messageListener.onFound(new Message(id, Message.MESSAGE_TYPE_I_BEACON_ID));

        // The minor comes back as 65535, not -1.
        assertEquals(Collections.singleton(new BeaconTrigger(uuid, 7, 65535)), beacons.enteredBeacons);
    }

    @Test
    public void anActivityTransitionReachesItsHandler() throws Exception {
        onTaskThread(() -> { settings().setServiceEnabled(true); return null; });
        // walking (7) entered (0)
        ActivityTransitionResult result = new ActivityTransitionResult(
                Collections.singletonList(new ActivityTransitionEvent(7, 0, 0L)));
        Intent intent = new Intent("INTENT_ACTIVITY_DETECTION");
        SafeParcelableSerializer.serializeToIntentExtra(result, intent,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");

        deliver(intent);

        assertFalse(lastMatch().isAbsent());
    }

    @Test
    public void aFailingPlayServicesCallIsLoggedAndEndsItsEvent() throws Exception {
        onTaskThread(() -> { settings().setServiceEnabled(true); return null; });
        LocationTrigger slc = (LocationTrigger) registry.getLocationComponents().getTriggerHandler(registry.databaseHelper);
        // requests are throttled for a minute after the last one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // This tracker's isHeld shows whether every begin was matched by an end.
        EventTracker tracker = new EventTracker(context, true);
        EventTracker.EventLogger handle = tracker.newLogger("GmsProviderTest");

        onTaskThread(() -> {
            slc.handleEvent(1000, handle);
            return null;
        });
        // Play services answer on their own thread
        boolean logged = false;
        // Up to 100 polls of 20 ms, about 2 s, for the error log.
        for (int i = 0; i < 100 && !logged; i++) {
            Thread.sleep(20);
            drain();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Plot/GoogleSlcTrigger")) {
                logged |= item.type == Log.ERROR && item.msg.startsWith("Failed to start SLC monitoring");
            }
        }
        // The test's own handle is ended here, so isHeld only reflects the registration's own
        // begin and end.
        handle.end("GmsProviderTest");

        assertTrue(logged);
        // the registration's begin was matched by its end, so the wake lock is released
        assertFalse(tracker.isHeld());
    }

    private BeaconCallback logger() {
        return new EventTracker(context, true).newLogger("GmsProviderTest");
    }

    private SettingsStore settings() {
        return (SettingsStore) registry.preferences;
    }

    private Optional<Long> lastMatch() throws Exception {
        return onTaskThread(() -> settings().getLongSetting("PLOT_LAST_MATCH_TIMESTAMP"));
    }

    private List<WorkInfo> workFor(String name) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
    }

    /** Sends the intent to the SDK's receiver, as a PendingIntent of Play services or WorkManager does. */
    private void deliver(Intent intent) {
        // setClass makes the broadcast explicit to the SDK's receiver.
        PlotUtil.sendInternal("test", context, intent.setClass(context, PlotBroadcastHandler.class));
        drain();
    }
}
