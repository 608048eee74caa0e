package location.fallback;

import com.calravik.retail.android.PlotTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.matching.SdkRun;
import app.plot.integration.PlotSingleton;

/**
 * The fallback location framework (no Play services, no HMS): LocationManager fixes and
 * AlarmManager checks, each check a match run that plans the next.
 */
@RunWith(RobolectricTestRunner.class)
public class FallbackLocationTest {
    static final String CHECK = "com.calravik.scheduled-location-update";
    /**
     * Metres per degree of latitude on a 6 371 km sphere, about 111 195 m. So 1000 /
     * METRES_PER_DEGREE is about 0.009°.
     */
    static final double METRES_PER_DEGREE = 6371000 * Math.PI / 180;

    SdkRun sdk;

    @After
    public void dropProcess() {
        // Resets the SDK's process state after each test, so the next test starts from a fresh
        // initialization.
        PlotTestSupport.reset();
    }

    @Test
    public void initializationSchedulesTheFallbackDataUpdateWhichRunsAMatch() throws Exception {
        sdk = new SdkRun(true);
        assertTrue(sdk.registry.getLocationComponents() instanceof LocationModule);
        sdk.campaign(1, "c1", 1, "data", 0, 0);
        // Geofence centred on the fix below, radius 200 m, so the device is inside it.
        sdk.geofence(10, 1, "g1", 52.0, 4.0, 200);
        sdk.fix(52.0, 4.0, 10);

        sdk.send("com.calravik.work-initialize");
        // Four hours, 14 400 s.
        assertEquals(4 * 3600, sdk.alarmIn("com.calravik.job.dataupdate"));

        sdk.fire("com.calravik.job.dataupdate");
        assertEquals(1, sdk.notifications().size());
    }

    @Test
    public void stoppedServiceCancelsTheDataUpdateUntilTheNextInitialization() throws Exception {
        sdk = new SdkRun(true);
        sdk.send("com.calravik.work-initialize");

        sdk.onTaskThread(new Runnable() {
            @Override
            public void run() {
                // Stopping runs on the task thread. Afterwards alarmIn gives -1, meaning no data
                // update is scheduled.
                sdk.registry.getGeofenceMatchService().stopBeacons(PlotSingleton.getInstance(sdk.context).newLogger("Stop"));
            }
        });
        assertEquals(-1, sdk.alarmIn("com.calravik.job.dataupdate"));

        sdk.send("com.calravik.work-initialize");
        assertEquals(4 * 3600, sdk.alarmIn("com.calravik.job.dataupdate"));
    }

    @Test
    public void scheduledCheckMatchesTheDeviceLocationAndPlansTheNext() throws Exception {
        sdk = new SdkRun(true);
        sdk.campaign(1, "c1", 1, "data", 0, 0);
        sdk.geofence(10, 1, "g1", 52.0, 4.0, 200);
        sdk.fix(52.0, 4.0, 10);

        sdk.send(CHECK);

        assertEquals(1, sdk.notifications().size());
        // too little location history for a speed: the shortest delay
        assertEquals(5, sdk.alarmIn(CHECK));
        // the successful update registers the hourly location warm-up
        assertEquals(3600, sdk.alarmIn("com.calravik.fallback-slc"));
    }

    @Test
    public void withoutACachedFixTheCheckWaitsForTheNextUpdateAndThenStopsListening() throws Exception {
        sdk = new SdkRun(true);
        sdk.campaign(1, "c1", 1, "data", 0, 0);
        sdk.geofence(10, 1, "g1", 52.0, 4.0, 200);
        LocationManager manager = (LocationManager) sdk.context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        // Location is on, but no fix is simulated before the check, so there is no last known
        // location.
        shadowOf(manager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, true);

        sdk.send(CHECK);
        assertTrue(sdk.notifications().isEmpty());
        // The check listens for one update instead of matching.
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());

        Location update = new Location(LocationManager.PASSIVE_PROVIDER);
        update.setLatitude(52.0);
        update.setLongitude(4.0);
        update.setAccuracy(20);
        update.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(update);
        sdk.settle();

        assertEquals(1, sdk.notifications().size());
        // The one update completes the check, and its listener is then removed.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutLocationPermissionTheCheckFailsAndWaitsTheLongestDelay() throws Exception {
        // SdkRun(false) runs without location permission.
        sdk = new SdkRun(false);
        sdk.campaign(1, "c1", 1, "data", 0, 0);
        sdk.geofence(10, 1, "g1", 52.0, 4.0, 200);
        sdk.fix(52.0, 4.0, 10);

        sdk.send(CHECK);

        assertTrue(sdk.notifications().isEmpty());
        LocationManager manager = (LocationManager) sdk.context.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        assertEquals("LOCATION_UPDATE_FAILED", sdk.registry.getGeofenceMatchService().status.status);
        // 600 s (10 minutes), the longest delay, after the failed update.
        assertEquals(600, sdk.alarmIn(CHECK));
    }

    @Test
    public void nextCheckWaitsOutTheCooldownOfTheNotificationJustShown() throws Exception {
        sdk = new SdkRun(true);
        sdk.cooldownGroup("c1", 120);
        sdk.campaign(1, "c1", 1, "data", 0, 0);
        sdk.geofence(10, 1, "g1", 52.0, 4.0, 200);
        sdk.fix(52.0, 4.0, 10);

        sdk.send(CHECK);

        assertEquals(1, sdk.notifications().size());
        // 120 s, the cooldown of group c1, instead of the 5 s shortest delay.
        assertEquals(120, sdk.alarmIn(CHECK));
    }

    @Test
    public void movingDeviceIsCheckedWhenItCouldReachTheNearestGeofence() throws Exception {
        sdk = new SdkRun(true);
        sdk.campaign(1, "c1", 1, "data", 0, 0);
        // 3000 m ahead of the device, which moves north at 10 m/s
        sdk.geofence(10, 1, "g1", 52.0 + 12000 / METRES_PER_DEGREE, 4.0, 200);
        // The match stamps the current fix with its own clock; over a 900 s history, a late match
        // (up to 2 s) leaves the delay at 200 s.
        long now = System.currentTimeMillis();
        for (int i = 0; i < 9; i++) {
            // Nine fixes 100 s apart, each 1000 m north of the last, run from 52.0 at 900 s ago to
            // 8000 m at 100 s ago. With the current fix at 9000 m, that is 9000 m in 900 s, or 10
            // m/s.
            sdk.exec("INSERT INTO locationhistory(timestamp, latitude, longitude, accuracy) VALUES (?, ?, 4.0, 10)",
                    now - (9 - i) * 100000L, 52.0 + i * 1000 / METRES_PER_DEGREE);
        }
        sdk.fix(52.0 + 9000 / METRES_PER_DEGREE, 4.0, 10);

        sdk.send(CHECK);

        assertTrue(sdk.notifications().isEmpty());
        // distance / speed / 1.5 = 3000 / 10 / 1.5
        assertEquals(200, sdk.alarmIn(CHECK));
    }
}
