package app.hms.beacon;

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
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.database.SettingsStore;
import app.plot.integration.ServiceRegistry;
import app.plot.model.BeaconTrigger;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.util.Absent;
import app.util.EventTracker;
import app.util.Optional;
import app.util.Present;

import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.QuickSyncHmsMessagingService;
import app.util.PlotUtil;
import com.google.flatbuffers.FlatBufferBuilder;
import com.huawei.hms.push.RemoteMessage;
import com.huawei.hms.standin.HmsDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import plot.core.BeaconCallback;
import plot.location.LocationResultListener;

/** The HMS provider as ServiceRegistry joins it, on a device played by the HMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HmsProviderTest {

    private Application context;
    private ServiceRegistry registry;

    @Before
    public void hmsDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        HmsDevice.reset();
        HmsDevice.setAvailability(0);
        // WorkManager.initialize may run only once per process, so any earlier instance is dropped
        // first.
        PlotTestSupport.dropWorkManager();
        WorkManager.initialize(context, new Configuration.Builder()
                .setDefaultProcessName(Application.getProcessName()).build());
        // Without the Play services shadow used elsewhere, the registry is expected to pick HMS
        // here.
        ServiceRegistry.ensureSecondary(context);
        registry = ServiceRegistry.instance;
    }

    @After
    public void dropRegistry() throws Exception {
        PlotTestSupport.reset();
        HmsDevice.reset();
        PlotTestSupport.dropWorkManager();
    }

    @Test
    public void hmsIsChosenWhenPlayServicesAreNot() {
        assertTrue(registry.getLocationComponents() instanceof ComponentFactory);
    }

    @Test
    public void workInitializeSchedulesThePeriodicWork() throws Exception {
        assertTrue(workFor("Plot-Efficient-Dataupdate").isEmpty());

        PlotUtil.sendInternal("test", context, new Intent("com.calravik.work-initialize", null, context, PlotBroadcastHandler.class));
        drain();

        for (String name : new String[]{"Plot-Efficient-Dataupdate", "Plot-Fallback-Dataupdate", "Plot-Refresh"}) {
            assertEquals(name, WorkInfo.State.ENQUEUED, workFor(name).get(0).getState());
        }
    }

    @Test
    public void leavingTheLoadedAreaRunsAMatch() throws Exception {
        onTaskThread(() -> { settings().setServiceEnabled(true); return null; });
        monitorGeofencesAround(52.0, 4.0);
        // Monitoring around a location registers loaded_area_small, and no match has run yet.
        assertTrue(HmsDevice.getGeofenceIds().contains("loaded_area_small"));
        assertTrue(lastMatch().isAbsent());

        // Exactly one registered geofence answers the transition, and the match runs after the
        // drain.
        assertEquals(1, HmsDevice.fireGeofence(2, "loaded_area_small"));
        drain();

        assertFalse(lastMatch().isAbsent());
    }

    @Test
    public void newGeofencesAreAddedOnlyOnceTheOldOnesAreRemoved() throws Exception {
        // The removal of the old geofences fails. Adding waits for a successful removal, so no
        // geofence is added.
        HmsDevice.failNextCall(new IllegalStateException("geofence service unavailable"));

        monitorGeofencesAround(52.0, 4.0);

        assertTrue(HmsDevice.getGeofenceIds().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Plot/AbstractGeofenceMonitoringService").get(0).msg
                .contains("Failed to remove geofences"));
    }

    @Test
    public void aBeaconMessageRunsABeaconMatch() throws Exception {
        onTaskThread(() -> { settings().setServiceEnabled(true); return null; });
        HmsBeaconMonitor monitor = (HmsBeaconMonitor) registry.getLocationComponents().getRegistry().get();
        UUID uuid = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
        // Only this UUID is monitored, so the message below is reported.
        monitor.requestUpdates(Collections.singleton(uuid), logger(), Absent.INSTANCE);
        drain();

        // Same 20-byte layout: the UUID, then major 7 and minor 0xffff, which must read as 65535.
        HmsDevice.putMessage(ByteBuffer.allocate(20).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).putShort((short) 7).putShort((short) 0xffff).array());
        drain();
        assertEquals(Collections.singleton(new BeaconTrigger(uuid, 7, 65535)), monitor.pendingAdded);
        // The count before the report, so the match's own location query can be told apart.
        int queries = HmsDevice.getLastLocationQueryCount();

        // the report waits for the monitor's delay, then the beacon match asks for a location
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(monitor.delay));
        drain();

        assertTrue(monitor.pendingAdded.isEmpty());
        assertEquals(queries + 1, HmsDevice.getLastLocationQueryCount());
    }

    @Test
    public void aPlotV2PushReachesTheMatchService() throws Exception {
        onTaskThread(() -> { settings().setServiceEnabled(true); return null; });
        // a payload with one entry carrying data
        FlatBufferBuilder builder = new FlatBufferBuilder();
        int data = builder.createByteVector(new byte[]{1});
        builder.startTable(2);
        builder.addOffset(1, data, 0);
        int entries = builder.createVectorOfTables(new int[]{builder.endTable()});
        builder.startTable(6);
        builder.addOffset(5, entries, 0);
        builder.finish(builder.endTable());
        Map<String, String> message = new HashMap<>();
        // NO_WRAP keeps line breaks out of the message value.
        message.put("plot_v2", Base64.encodeToString(builder.sizedByteArray(), Base64.NO_WRAP));

        QuickSyncHmsMessagingService.handleMessageReceived(context, new RemoteMessage("topic", message));
        drain();

        assertFalse(lastMatch().isAbsent());
    }

    @Test
    public void aNewTokenSubscribesTheKeysTopicAndANewKeyMovesIt() throws Exception {
        onTaskThread(() -> { settings().putSetting("PLOT_PUBLIC_KEY", "key1"); return null; });

        QuickSyncHmsMessagingService.handleTokenRefresh(context);
        drain();
        // The topic is the public key followed by "_androidv2".
        assertEquals(Collections.singleton("key1_androidv2"), HmsDevice.getTopics());

        ((HmsPushHandler) registry.getLocationComponents().getPushHandler().get()).refreshToken("key2");
        assertEquals(Collections.singleton("key2_androidv2"), HmsDevice.getTopics());
    }

    @Test
    public void aLocationRequestGetsTheDevicesLocation() {
        HmsDevice.setLastLocation(location(52.1, 4.3));
        final List<Optional<GeoPoint>> results = new ArrayList<>();

        registry.getLocationComponents().getRequester().requestLocation(new LocationResultListener() {
            @Override
            public void onLocation(Optional<GeoPoint> location) {
                results.add(location);
            }
        }, Absent.INSTANCE);
        drain();
        // Ten seconds of main looper time let any wait for a fix run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        drain();

        assertEquals(1, results.size());
        assertEquals(52.1, results.get(0).get().latitude, 0);
        // One location is reported, and no location registration is left with the device.
        assertEquals(0, HmsDevice.getLocationRegistrationCount());
    }

    @Test
    public void slcRegistersWithTheDeviceAndItsLocationRunsAMatch() throws Exception {
        onTaskThread(() -> { settings().setServiceEnabled(true); return null; });
        HmsDevice.setLastLocation(location(52.1, 4.3));
        // handleEvent starts location updates with the device; handleRequest stops them.
        SlcLocationTrigger slc = (SlcLocationTrigger) registry.getLocationComponents().getTriggerHandler(registry.databaseHelper);
        // requests are throttled for a minute after the last one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        onTaskThread(() -> { slc.handleEvent(1000, logger()); return null; });
        drain();
        assertFalse(lastMatch().isAbsent());
        // A single registration, and its location ran a match.
        assertEquals(1, HmsDevice.getLocationRegistrationCount());

        slc.handleRequest(logger());
        assertEquals(0, HmsDevice.getLocationRegistrationCount());
    }

    @Test
    public void activityConversionsAreRegisteredFiredAndRemoved() throws Exception {
        onTaskThread(() -> {
            settings().setServiceEnabled(true);
            settings().putSetting("PLOT_ENABLED_TRANSITION_RECOGNITION", "true");
            settings().setTransitionRecognitionActivities(Collections.singletonList("ENTER-WALKING"));
            return null;
        });
        // One activity is configured, so one conversion registration is expected.
        ActivityTrigger trigger = (ActivityTrigger) registry.getLocationComponents().getTransitionHandler();

        onTaskThread(() -> { trigger.updateRegistration(logger(), Absent.INSTANCE); return null; });
        assertEquals(1, HmsDevice.getActivityRegistrationCount());
        // fireActivityConversion returns how many registrations it reached: none for the first
        // call, one for the second.
        assertEquals(0, HmsDevice.fireActivityConversion(107, 1));
        assertEquals(1, HmsDevice.fireActivityConversion(107, 0));
        drain();
        assertFalse(lastMatch().isAbsent());

        onTaskThread(() -> {
            // With recognition off, updateRegistration removes the registration.
            settings().putSetting("PLOT_ENABLED_TRANSITION_RECOGNITION", "false");
            trigger.updateRegistration(logger(), Absent.INSTANCE);
            return null;
        });
        assertEquals(0, HmsDevice.getActivityRegistrationCount());
    }

    private void monitorGeofencesAround(double latitude, double longitude) throws Exception {
        Optional<List<Region>> none = new Present<>(Collections.<Region>emptyList());
        onTaskThread(() -> {
            registry.getLocationComponents().createCallback(registry.databaseHelper)
                    .onLocationsReady(new Present<>(new GeoPoint(latitude, longitude, 10f)), none, none, logger());
            return null;
        });
        drain();
    }

    private SettingsStore settings() {
        return (SettingsStore) registry.preferences;
    }

    /** Read on the SDK's task thread, which may still be closing the database after a match. */
    private Optional<Long> lastMatch() throws Exception {
        return onTaskThread(() -> settings().getLongSetting("PLOT_LAST_MATCH_TIMESTAMP"));
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(new Date().getTime());
        return location;
    }

    private BeaconCallback logger() {
        return new EventTracker(context, true).newLogger("HmsProviderTest");
    }

    private List<WorkInfo> workFor(String name) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
    }
}
