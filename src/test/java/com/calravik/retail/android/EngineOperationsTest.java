package com.calravik.retail.android;

import static com.calravik.retail.android.PlotTestSupport.offMainThread;
import static com.calravik.retail.android.PlotTestSupport.onTaskThread;
import static com.calravik.retail.android.PlotTestSupport.setting;
import static com.calravik.retail.android.PlotTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import app.database.SentNotificationDao;
import app.database.SettingsStore;
import app.database.SqlEventStore;
import app.plot.integration.Engine;
import app.plot.integration.ServiceRegistry;
import app.plot.model.Event;
import app.util.Absent;
import app.util.Present;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Each Engine operation, on the engine the factory creates, reaches its handler and does its work. */
@RunWith(RobolectricTestRunner.class)
public class EngineOperationsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private Engine engine;

    @Before
    public void createEngine() throws Exception {
        PlotConfiguration configuration = new PlotConfiguration("first-token");
        // The engine does not enable itself on creation, so the enable test sees the switch flip.
        configuration.setEnableOnFirstRun(false);
        engine = ServiceRegistry.getFactory(context).createEngine(configuration);
        // Waits for the work the new engine posted before any assertion runs.
        settle();
    }

    @After
    public void dropProcess() {
        PlotTestSupport.reset();
    }

    @Test
    public void createdEngineSendsTheConfiguredToken() throws Exception {
        assertEquals("first-token", setting("PLOT_PUBLIC_KEY"));
        assertEquals("WAITING_FOR_NETWORK", setting("PLOT_SHOW_STICKY_NOTIFICATION"));
    }

    @Test
    public void enableAndDisableSwitchThePluginOnAndOff() throws Exception {
        engine.enable();
        settle();
        assertEquals("true", setting("PLOT_SERVICE_ENABLED"));
        assertTrue(engine.isEnabled());

        engine.disable();
        settle();
        assertEquals("false", setting("PLOT_SERVICE_ENABLED"));
        assertEquals(false, engine.isEnabled());
    }

    @Test
    public void configureStoresTokenIconColourAndChannel() throws Exception {
        engine.configure("second-token", new Present<>(17), Absent.INSTANCE, null, "#ff0000",
                "Offers", 20, false, false, null, Absent.INSTANCE,
                Absent.INSTANCE);
        settle();

        assertEquals("second-token", setting("PLOT_PUBLIC_KEY"));
        assertEquals("17", setting("PLOT_SMALL_ICON"));
        // "#ff0000" is stored as the ARGB int 0xffff0000, which is "-65536" in decimal.
        assertEquals("" + 0xffff0000, setting("PLOT_ACCENT_COLOR"));
        assertEquals("Offers", setting("PLOT_NOTIFICATION_CHANNEL_NAME"));
        // The 20 passed to configure is stored as the geofence limit.
        assertEquals("20", setting("PLOT_MAX_GEOFENCES_MONITORED"));
    }

    @Test
    public void setAdvertisingIdStoresTheIdAndOptOut() throws Exception {
        engine.setAdvertisingId("ad-id", true);
        settle();

        assertEquals("ad-id", setting("PLOT_ADVERTISER_ID"));
        assertEquals("true", setting("PLOT_ADVERTISER_OPT_OUT"));
    }

    @Test
    public void setUserPropertyStoresTheSegmentationProperty() throws Exception {
        engine.setUserProperty("plan", "gold");
        settle();

        // Settings are read on the task thread, where the store is used.
        Map<String, String> properties = onTaskThread(new Callable<Map<String, String>>() {
            @Override
            public Map<String, String> call() {
                return ((SettingsStore) ServiceRegistry.instance.preferences).getAllProperties();
            }
        });
        assertEquals("gold", properties.get("plan"));
    }

    @Test
    public void sendAttributionEventRecordsTheEvent() throws Exception {
        engine.sendAttributionEvent("purchase", "sku-1");
        // A null item id is stored so that reading it back gives null.
        engine.sendAttributionEvent("opened", null);
        settle();

        Map<String, Map<String, String>> attributions = new HashMap<>();
        for (Event event : events()) {
            if ("attribution".equals(event.type)) {
                attributions.put(event.properties.get("action_name"), event.properties);
            }
        }
        assertEquals("sku-1", attributions.get("purchase").get("item_id"));
        assertEquals(null, attributions.get("opened").get("item_id"));
    }

    @Test
    public void updateLocationStoresTheTestLocation() throws Exception {
        Location location = new Location("test");
        location.setLatitude(52.5);
        location.setLongitude(4.25);
        location.setAccuracy(12f);
        engine.updateLocation(location);
        settle();

        // Compared as doubles, so number formatting cannot fail the check; accuracy is stored as
        // the float text "12.0".
        assertEquals(52.5, Double.parseDouble(setting("PLOT_TEST_LOCATION_LATITUDE")), 0);
        assertEquals(4.25, Double.parseDouble(setting("PLOT_TEST_LOCATION_LONGITUDE")), 0);
        assertEquals("12.0", setting("PLOT_TEST_LOCATION_ACCURACY"));
    }

    @Test
    public void requestContextualPageAnswersWithTheCachedPage() throws Exception {
        onTaskThread(new Callable<Void>() {
            @Override
            public Void call() {
                // Written on the task thread, where the database is used.
                ServiceRegistry.instance.databaseHelper.getDatabase().execSQL(
                        "INSERT INTO contextual_page(data, region_type, timestamp, notification_id, match_payload) VALUES (?, 'geofence', ?, 'n1', '{}')",
                        new Object[]{"https://example.com/page", System.currentTimeMillis()});
                return null;
            }
        });
        final List<String> answers = new ArrayList<>();
        engine.requestContextualPage(new RequestContextualPageCallback() {
            @Override
            public void handleContextualPageResponse(String page) {
                answers.add(page);
            }

            @Override
            public void handleContextualPageNotFound() {
                answers.add("not found");
            }
        });
        settle();

        // Exactly one answer, the page itself; not-found must not be called as well.
        assertEquals(Collections.singletonList("https://example.com/page"), answers);
    }

    @Test
    public void sentNotificationsAreListedThroughTheReplyAndCleared() throws Exception {
        markSent(new FilterableNotification("c1", "c1;g1", "geofence", 10, "match-1", "Hello", "data", 52.0, 4.0, 200,
                "default", "enter", 0, 0, 0, false, new HashMap<String, String>(), new HashMap<String, String>()));

        // The getter runs off the main thread and its result is handed back.
        Collection<SentNotification> sent = offMainThread(new Callable<Collection<SentNotification>>() {
            @Override
            public Collection<SentNotification> call() {
                return engine.getSentNotifications();
            }
        });
        assertEquals(1, sent.size());
        assertEquals("match-1", sent.iterator().next().matchId);

        // Clearing goes through the engine's handler, so settle before checking.
        engine.clearSentNotifications();
        settle();
        assertEquals(0, offMainThread(new Callable<Collection<SentNotification>>() {
            @Override
            public Collection<SentNotification> call() {
                return engine.getSentNotifications();
            }
        }).size());
    }

    @Test
    public void sentGeotriggersAreListedThroughTheReplyAndCleared() throws Exception {
        markSent(new Geotrigger("c2", "c2;g2", "geofence", 11, "match-2", "Shop", "data", 52.0, 4.0, 200, "exit", 0, false,
                new HashMap<String, String>(), new HashMap<String, String>()));

        Collection<SentGeotrigger> sent = offMainThread(new Callable<Collection<SentGeotrigger>>() {
            @Override
            public Collection<SentGeotrigger> call() {
                return engine.getSentGeotriggers();
            }
        });
        assertEquals(1, sent.size());
        assertEquals("Shop", sent.iterator().next().name);

        engine.clearSentGeotriggers();
        settle();
        assertEquals(0, offMainThread(new Callable<Collection<SentGeotrigger>>() {
            @Override
            public Collection<SentGeotrigger> call() {
                return engine.getSentGeotriggers();
            }
        }).size());
    }

    @Test
    public void getTriggersListsTheRegionsNearTheDevice() throws Exception {
        // The device position must be known before regions near it can be listed.
        deviceAt(52.0, 4.0);
        // Same point as the device, with a 200 m range.
        storeRegion("INSERT INTO notification(id, campaignid, geofence_id, latitude, longitude, match_range, match_range_lat, match_range_long) "
                + "VALUES (10, 1, 'g1', 52.0, 4.0, 200, 0.01, 0.01)");

        Collection<BaseTrigger> triggers = offMainThread(new Callable<Collection<BaseTrigger>>() {
            @Override
            public Collection<BaseTrigger> call() {
                return engine.getTriggers();
            }
        });

        assertEquals(1, triggers.size());
        FilterableNotification nearest = (FilterableNotification) triggers.iterator().next();
        // The id is the campaign's server_id, ';' and the geofence_id: "c1;g1".
        assertEquals("c1;g1", nearest.getId());
        assertEquals("Hello", nearest.getMessage());
        assertEquals("geofence", nearest.getRegionType());
    }

    @Test
    public void trackTriggerShowsTheMatchingExternalRegion() throws Exception {
        deviceAt(52.0, 4.0);
        // An external region with no coordinates, matched only by its custom field shelf = 7.
        storeRegion("INSERT INTO notification(id, campaignid, geofence_id, is_external_region) VALUES (20, 1, 'shelf-7', 1)");
        storeRegion("INSERT INTO custom_region_fields(notificationid, \"key\", value) VALUES (20, 'shelf', '7')");

        engine.trackTrigger(Collections.singletonList(Collections.singletonMap("shelf", "7")), TriggerType.ENTER,
                new HashMap<String, String>());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously; polls up to 300 rounds.
        for (int i = 0; i < 300 && shadowOf(notifications).size() == 0; i++) {
            settle();
            Thread.sleep(10);
        }

        assertEquals(1, shadowOf(notifications).size());
        // The posted text is the campaign message from storeRegion.
        assertEquals("Hello", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    /** The device has a fresh GPS fix and lets the app use it. */
    private void deviceAt(double latitude, double longitude) {
        // Without these grants the location cannot be read.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(10f);
        // Current wall time and elapsed-realtime, so the fix counts as fresh.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
    }

    /** A campaign row 1 ("c1", plain notification "Hello") with the given region row. */
    private void storeRegion(final String sql) throws Exception {
        onTaskThread(new Callable<Void>() {
            @Override
            public Void call() {
                SQLiteDatabase db = ServiceRegistry.instance.databaseHelper.getDatabase();
                // INSERT OR IGNORE lets several storeRegion calls in one test share campaign 1
                // without a key conflict.
                db.execSQL("INSERT OR IGNORE INTO campaign(id, server_id, message, handler_type, data, trigger_on_exit, dwelling_minutes, ignore_app_cooldown) "
                        + "VALUES (1, 'c1', 'Hello', 1, 'data', 0, 0, 0)");
                db.execSQL(sql);
                return null;
            }
        });
    }

    /**
     * The DAO has a markSent for each trigger type, so the call is chosen by instanceof.
     */
    private void markSent(final Object trigger) throws Exception {
        onTaskThread(new Callable<Void>() {
            @Override
            public Void call() {
                SentNotificationDao dao = (SentNotificationDao) ServiceRegistry.instance.sentNotificationStore;
                if (trigger instanceof Geotrigger) {
                    dao.markSent((Geotrigger) trigger, System.currentTimeMillis());
                } else {
                    dao.markSent((FilterableNotification) trigger, System.currentTimeMillis());
                }
                return null;
            }
        });
    }

    private static Collection<Event> events() throws Exception {
        return onTaskThread(new Callable<Collection<Event>>() {
            @Override
            public Collection<Event> call() {
                return ((SqlEventStore) ServiceRegistry.instance.eventStore).getEvents();
            }
        });
    }
}
