package app.datasync;

import com.calravik.retail.android.PlotTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import app.database.SettingsStore;
import app.database.SqlEventStore;
import app.plot.integration.ServiceRegistry;
import app.plot.model.GeoPoint;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.util.Absent;
import app.util.Optional;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.backend.BackendStandIn;

/** Sync rounds of the SDK, as the registry wires them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncRoundTest {
    /**
     * Served data: token "tok", data version 7, campaign c1, and geohash u173z at version 3 with a
     * geofence notification g1 and a beacon notification b1.
     */
    private static final String DATA = "{\"publicToken\": \"tok\", \"version\": 7, \"campaigns\": [{\"id\": \"c1\", "
            + "\"message\": \"Welcome\", \"handlerType\": 1, \"data\": \"offer\"}], \"geohashes\": [{\"geohash\": \"u173z\", "
            + "\"version\": 3, \"notifications\": [{\"campaignId\": \"c1\", \"geofenceId\": \"g1\", \"latitude\": 52.37, "
            + "\"longitude\": 4.89, \"matchRange\": 150}, {\"campaignId\": \"c1\", \"geofenceId\": \"b1\", "
            + "\"beaconUuid\": \"f7826da6-4fa2-4e98-8024-bc5b71e0893e\", \"beaconMajorId\": 1}]}]}";

    private final Application context = RuntimeEnvironment.getApplication();
    private Path data;
    private BackendStandIn backend;
    private ServiceRegistry registry;
    private SyncCoordinator sync;

    @Before
    public void startSdkAgainstStandIn() throws Exception {
        data = Files.createTempFile("backend", ".json");
        Files.write(data, DATA.getBytes(StandardCharsets.UTF_8));
        backend = new BackendStandIn(0, data);
        backend.start();
        ServiceRegistry.initialize(context);
        ServiceRegistry.instance.configuration.setApiBaseUrl(backend.baseUrl());
        ServiceRegistry.ensureSecondary(context);
        registry = ServiceRegistry.instance;
        sync = (SyncCoordinator) registry.syncService;
        // The store is used on the task thread. The key matches the served publicToken. Earlier
        // events are cleared so sync_test is the only one to send.
        PlotTestSupport.onTaskThread(new Callable<Void>() {
            @Override
            public Void call() {
                settings().putSetting("PLOT_PUBLIC_KEY", "tok");
                SqlEventStore events = (SqlEventStore) registry.eventStore;
                events.deleteEvents(events.getEvents());
                events.logEvent("sync_test", new Date(), Collections.singletonMap("k", "v"));
                return null;
            }
        });
    }

    @After
    public void stop() {
        backend.stop();
        PlotTestSupport.reset();
    }

    @Test
    public void dataUpdateStoresServedNotificationsAndDeletesSentEvents() throws Exception {
        assertTrue(round(new UpdateTrigger(sync, TriggerSource.TRIGGER_FOREGROUND, Absent.INSTANCE,
                new GeoPoint(52.37, 4.89, 10f), true)));

        assertEquals(Collections.singletonList("sync_test"), sentEventNames());
        assertFalse(column("SELECT type FROM events").contains("sync_test"));
        // Both the geofence and the beacon notification are stored.
        assertEquals(asList("b1", "g1"), column("SELECT geofence_id FROM notification ORDER BY geofence_id"));
        assertEquals(asList("u173z"), column("SELECT g.value FROM geohash g JOIN geohash_notification l ON l.geohashid = g.id "
                + "JOIN notification n ON n.id = l.notificationid WHERE n.geofence_id = 'g1'"));
        // The beacon notification's UUID is kept in the settings.
        assertEquals(Collections.singleton("f7826da6-4fa2-4e98-8024-bc5b71e0893e"), PlotTestSupport.onTaskThread(new Callable<Object>() {
            @Override
            public Object call() {
                return settings().getBeaconUuids();
            }
        }));
        // The data version of the reply is kept as a string.
        assertEquals("7", setting("PLOT_BEACON_NOTIFICATION_VERSION"));
    }

    @Test
    public void quickUpdateReplacesOnlyTheChangedGeohash() throws Exception {
        // Dropping the last two characters, "]}", reopens the geohashes array, so a second
        // geohash, u173y at version 1 with g2, can be appended.
        String withSecond = DATA.substring(0, DATA.length() - 2) + ", {\"geohash\": \"u173y\", \"version\": 1, "
                + "\"notifications\": [{\"campaignId\": \"c1\", \"geofenceId\": \"g2\", \"latitude\": 52.3, \"longitude\": 4.8}]}]}";
        Files.write(data, withSecond.getBytes(StandardCharsets.UTF_8));
        assertTrue(round(new UpdateTrigger(sync, TriggerSource.TRIGGER_FOREGROUND, Absent.INSTANCE,
                new GeoPoint(52.37, 4.89, 10f), true)));

        // Same data version: the client gets only the geohash whose version moved on.
        String changed = withSecond.replace("\"u173y\", \"version\": 1", "\"u173y\", \"version\": 2")
                .replace("\"g2\"", "\"g3\"").replace("Welcome", "Welcome back");
        Files.write(data, changed.getBytes(StandardCharsets.UTF_8));
        assertTrue(round(new UpdateTrigger(sync, TriggerSource.TRIGGER_FOREGROUND, Absent.INSTANCE,
                new GeoPoint(52.37, 4.89, 10f), true)));

        // g2 is replaced by g3. u173z kept version 3, so g1 and b1 stay.
        assertEquals(asList("b1", "g1", "g3"), column("SELECT geofence_id FROM notification ORDER BY geofence_id"));
        // g1's geohash was not resent, yet its campaign carries the new message.
        assertEquals(asList("Welcome back"), column("SELECT c.message FROM campaign c JOIN notification n ON n.campaignid = c.id "
                + "WHERE n.geofence_id = 'g1'"));
        assertEquals(asList("u173y:2", "u173z:3"), column("SELECT value || ':' || version FROM geohash ORDER BY value"));
    }

    @Test
    public void failedDataUpdateRaisesMinimumUpdateIntervalAndKeepsEvents() throws Exception {
        // Every request now fails with 503 until the next failWith.
        backend.failWith(503, "MAINTENANCE", "Down for maintenance");
        assertFalse(round(new UpdateTrigger(sync, TriggerSource.TRIGGER_FOREGROUND, Absent.INSTANCE,
                new GeoPoint(52.37, 4.89, 10f), true)));
        // 0 + 60 is raised to the floor of 300.
        assertEquals("300", setting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL"));

        PlotTestSupport.onTaskThread(new Callable<Void>() {
            @Override
            public Void call() {
                // 7180 is chosen so that adding 60 passes the 7200 cap.
                settings().putIntSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL", 7180);
                return null;
            }
        });
        assertFalse(round(new UpdateTrigger(sync, TriggerSource.TRIGGER_FOREGROUND, Absent.INSTANCE,
                new GeoPoint(52.37, 4.89, 10f), true)));
        // 7180 + 60 is capped at 7200.
        assertEquals("7200", setting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL"));
        // A failed data update keeps the unsent event.
        assertTrue(column("SELECT type FROM events").contains("sync_test"));
    }

    @Test
    public void dataUpdateWithoutTokenEndsTheRoundUnsuccessfully() throws Exception {
        PlotTestSupport.onTaskThread(new Callable<Void>() {
            @Override
            public Void call() {
                settings().removeSetting("PLOT_PUBLIC_KEY");
                return null;
            }
        });
        assertFalse(round(new UpdateTrigger(sync, TriggerSource.TRIGGER_FOREGROUND, Absent.INSTANCE,
                new GeoPoint(52.37, 4.89, 10f), true)));
        assertTrue(backend.events().isEmpty());
    }

    @Test
    public void storeEventsWithEmptyReplyDeletesTheEvents() throws Exception {
        assertTrue(round(new ClearAccountHandler(sync, Absent.INSTANCE, TriggerSource.TRIGGER_JOB)));

        assertEquals(Collections.singletonList("sync_test"), sentEventNames());
        assertFalse(column("SELECT type FROM events").contains("sync_test"));
    }

    @Test
    public void storeEventsWithErrorReplyKeepsTheEvents() throws Exception {
        // A 200 whose body says success=false is a failed send, and so is an error status; the
        // round still ends with success, the events stay for the next one.
        backend.failWith(200, "QUOTA", "Too many events");
        assertTrue(round(new ClearAccountHandler(sync, Absent.INSTANCE, TriggerSource.TRIGGER_JOB)));
        backend.failWith(500, "INTERNAL", "Broken");
        assertTrue(round(new ClearAccountHandler(sync, Absent.INSTANCE, TriggerSource.TRIGGER_JOB)));

        assertTrue(column("SELECT type FROM events").contains("sync_test"));
    }

    /** Runs one round through requestSync on the task thread and returns how it ended. */
    private boolean round(final SyncCoordinator.TaskDispatcher dispatcher) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The callback runs on another thread; the array and latch carry its result back.
        final boolean[] success = new boolean[1];
        PlotTestSupport.onTaskThread(new Callable<Void>() {
            @Override
            public Void call() {
                sync.requestSync(new CallbackContract.ResultCallback() {
                    @Override
                    public void onResult(boolean result, Optional<PlotContext> optionalContext) {
                        success[0] = result;
                        done.countDown();
                    }
                }, "test", dispatcher, Absent.INSTANCE);
                return null;
            }
        });
        // The request starts and reports on the main thread; the reply is stored on the task thread.
        for (int i = 0; i < 2000 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Fails the test rather than returning a stale false if the round never reported.
        assertTrue(done.await(1, TimeUnit.SECONDS));
        return success[0];
    }

    private List<String> sentEventNames() {
        List<String> names = new ArrayList<>();
        for (JsonObject event : backend.events()) {
            // Only sync_test counts, so other events the SDK sends in the round do not change the
            // result.
            if (event.get("name").getAsString().equals("sync_test")) {
                names.add(event.get("name").getAsString());
            }
        }
        return names;
    }

    private SettingsStore settings() {
        return (SettingsStore) registry.preferences;
    }

    private String setting(final String key) throws Exception {
        return PlotTestSupport.onTaskThread(new Callable<String>() {
            @Override
            public String call() {
                return settings().getStringSetting(key).orElse(null);
            }
        });
    }

    private List<String> column(final String sql) throws Exception {
        return PlotTestSupport.onTaskThread(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                List<String> values = new ArrayList<>();
                // Read on the task thread, where the SDK uses this database.
                Cursor cursor = registry.databaseHelper.getDatabase().rawQuery(sql, null);
                try {
                    while (cursor.moveToNext()) {
                        values.add(cursor.getString(0));
                    }
                } finally {
                    // Closed even when reading fails.
                    cursor.close();
                }
                return values;
            }
        });
    }

    private static List<String> asList(String... values) {
        return java.util.Arrays.asList(values);
    }

}
