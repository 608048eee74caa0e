package app.matching;

import com.calravik.retail.android.PlotTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.plot.integration.PlotInterfaceImpl;
import app.plot.integration.PlotSingleton;
import app.plot.model.BeaconTrigger;

import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.LandingPageActivity;
import com.calravik.retail.android.TriggerType;
import app.util.PlotUtil;
import com.telbero.android.lib.controller.geofencing.calravik.SGPlotNotificationFilterReceiver;
import com.telbero.android.lib.controller.geofencing.calravik.SGPlotNotificationOpenReceiver;

import plot.core.BeaconCallback;

/**
 * From a location, a beacon report or an app-reported region to a shown notification or a handled
 * geotrigger, in a fallback SDK process (the location comes from LocationManager).
 */
@RunWith(RobolectricTestRunner.class)
public class MatchingTest {
    /**
     * Broadcasting this action to the SDK receiver runs a match.
     */
    static final String MATCH = "com.calravik.scheduled-location-update";
    /**
     * 2000 m north is about 0.018 degrees of latitude.
     */
    static final double METRES_PER_DEGREE = 6371000 * Math.PI / 180;

    SdkRun sdk;

    @After
    public void dropProcess() {
        PlotTestSupport.reset();
        // The list is static, so it outlives the test instance and must be emptied between tests.
        GeotriggerHandler.received.clear();
    }

    /** The app's geotrigger handler (action plot.HandleGeotriggers). */
    public static class GeotriggerHandler extends BroadcastReceiver {
        /**
         * Static because the receiver instance that gets the broadcast is not the one the test can
         * reach.
         */
        static final List<Geotrigger> received = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            // Without the app's class loader, the Geotrigger parcelables in the extras may not
            // unmarshal.
            intent.setExtrasClassLoader(Geotrigger.class.getClassLoader());
            List<Geotrigger> geotriggers = intent.getParcelableArrayListExtra("geotriggers");
            received.addAll(geotriggers);
        }
    }

    /** Lets the app's receiver class answer the SDK's action, as a manifest entry would. */
    void appReceiver(Class<?> receiver, String action) {
        ComponentName component = new ComponentName(sdk.context, receiver);
        shadowOf(sdk.context.getPackageManager()).addReceiverIfNotPresent(component);
        // The filter uses the package-scoped action name, the same form the opening test looks for
        // among broadcasts.
        shadowOf(sdk.context.getPackageManager()).addIntentFilterForReceiver(component,
                new IntentFilter(PlotUtil.packageScopedName(sdk.context, action)));
    }

    /** Runs the next match as a scheduled check would, past the minimum interval between runs. */
    void match() throws Exception {
        // A zero timestamp makes the last run look epoch-old, so the minimum interval cannot hold
        // this run back.
        sdk.setting("PLOT_LAST_MATCH_TIMESTAMP", "0");
        sdk.send(MATCH);
    }

    @Test
    public void locationInsideAGeofencePostsItsNotificationThroughTheHostFilter() throws Exception {
        sdk = new SdkRun(true);
        appReceiver(SGPlotNotificationFilterReceiver.class, "plot.FilterNotifications");
        // the host's notifications open its launcher activity
        ComponentName launcher = new ComponentName(sdk.context, "app.matching.HostLauncher");
        shadowOf(sdk.context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(sdk.context.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // Handler type 1 posts a plain notification, with no exit trigger and no dwell time.
        sdk.campaign(1, "c1", 1, "data", 0, 0);
        // The fix is at the centre with 10 m accuracy, so the distance is zero.
        sdk.geofence(10, 1, "g1", 52.0, 4.0, 200);
        sdk.fix(52.0, 4.0, 10);

        match();

        assertEquals(1, sdk.notifications().size());
        // the host's own notification, built by its filter
        assertEquals("shopping_notification_channel", sdk.notifications().get(0).getChannelId());
        // Exactly one sent record for the one posted notification.
        assertEquals(1, sdk.count("notification_sent"));
    }

    @Test
    public void geotriggerIsHandedToTheAppAndRecordedAsSent() throws Exception {
        sdk = new SdkRun(true);
        appReceiver(GeotriggerHandler.class, "plot.HandleGeotriggers");
        sdk.campaign(1, "c1", 4, "trigger-data", 0, 0);
        sdk.geofence(10, 1, "g1", 52.0, 4.0, 200);
        sdk.exec("UPDATE notification SET region_label = 'Entrance' WHERE id = 10");
        sdk.fix(52.0, 4.0, 10);

        match();

        assertEquals(1, GeotriggerHandler.received.size());
        assertEquals("trigger-data", GeotriggerHandler.received.get(0).getData());
        assertEquals(1, sdk.count("geotrigger_sent"));
        // Handler type 4 hands the trigger to the app and posts no notification of its own.
        assertTrue(sdk.notifications().isEmpty());
    }

    @Test
    public void locationOutsideTheGeofencePostsNothing() throws Exception {
        sdk = new SdkRun(true);
        sdk.campaign(1, "c1", 1, "data", 0, 0);
        sdk.geofence(10, 1, "g1", 52.0, 4.0, 200);
        // 2000 m is far past a 200 m radius plus any margin up to 250 m.
        sdk.fix(52.0 + 2000 / METRES_PER_DEGREE, 4.0, 10);

        match();

        assertTrue(sdk.notifications().isEmpty());
    }

    @Test
    public void secondMatchInsideTheCooldownPostsNothing() throws Exception {
        sdk = new SdkRun(true);
        // The group id matches the campaign's server id "c1". Its 600 s starts at the first match.
        sdk.cooldownGroup("c1", 600);
        sdk.campaign(1, "c1", 1, "data", 0, 0);
        sdk.geofence(10, 1, "g1", 52.0, 4.0, 200);
        sdk.fix(52.0, 4.0, 10);
        match();
        assertEquals(1, sdk.notifications().size());

        // the device left and came back: only the campaign's cooldown holds the notification back
        sdk.exec("DELETE FROM user_has_to_leave");
        sdk.exec("DELETE FROM notification_entered");
        match();

        // Still one: the second match falls within the 600 s started by the first.
        assertEquals(1, sdk.notifications().size());
    }

    @Test
    public void timespanAndSegmentationHoldBackAGeofenceTheDeviceIsIn() throws Exception {
        sdk = new SdkRun(true);
        sdk.campaign(1, "over", 1, "data", 0, 0);
        sdk.geofence(10, 1, "g1", 52.0, 4.0, 200);
        // The timespan ended long ago, so campaign "over" is never active now.
        sdk.exec("INSERT INTO timespan(campaignid, startTimestamp, endTimestamp) VALUES (1, 0, 1000)");
        sdk.campaign(2, "gold", 1, "data", 0, 0);
        sdk.geofence(20, 2, "g2", 52.0, 4.0, 200);
        // string property "plan" must equal "gold"
        sdk.exec("INSERT INTO segmentation_property(campaignid, \"key\", value, property_type, operator) VALUES (2, 'plan', 'gold', 2, 1)");
        sdk.fix(52.0, 4.0, 10);
        // Property writes go through the task thread like every store access here. "silver" fails
        // the equality rule.
        sdk.onTaskThread(new Runnable() {
            @Override
            public void run() {
                ((app.database.SettingsStore) sdk.registry.preferences).putProperty("s_plan", "silver", false);
            }
        });
        match();
        // Nothing is posted: "over" is outside its timespan and "gold" fails its segment.
        assertTrue(sdk.notifications().isEmpty());

        sdk.onTaskThread(new Runnable() {
            @Override
            public void run() {
                ((app.database.SettingsStore) sdk.registry.preferences).putProperty("s_plan", "gold", false);
            }
        });
        match();

        assertEquals(1, sdk.notifications().size());
        // Only campaign 2 posts; its match is checked by server id.
        assertEquals(1, sdk.count("notification_sent WHERE campaign_id = 'gold'"));
    }

    @Test
    public void dwellRegionIsOfferedOnceItsDwellTimeHasPassed() throws Exception {
        sdk = new SdkRun(true);
        // The last argument is a 1-minute dwell, so entering alone posts nothing.
        sdk.campaign(1, "c1", 1, "data", 0, 1);
        sdk.geofence(10, 1, "g1", 52.0, 4.0, 200);
        sdk.fix(52.0, 4.0, 10);
        match();
        assertTrue(sdk.notifications().isEmpty());
        // a dwell check is planned for when the minute is over
        long dwellCheck = sdk.alarmIn("com.calravik.job.dwell");
        // The 55 to 60 s range allows for the time the match itself took.
        assertTrue("dwell check in " + dwellCheck, dwellCheck >= 55 && dwellCheck <= 60);

        // Expiry set one second in the past, in epoch seconds, so the dwell is over when the alarm
        // fires.
        sdk.exec("UPDATE notification_dwelling SET expires = ?", "" + (System.currentTimeMillis() / 1000 - 1));
        // Reset so the minimum interval does not stop the dwell run.
        sdk.setting("PLOT_LAST_MATCH_TIMESTAMP", "0");
        sdk.fire("com.calravik.job.dwell");

        assertEquals(1, sdk.notifications().size());
    }

    @Test
    public void beaconReportForAStoredBeaconRegionMatches() throws Exception {
        sdk = new SdkRun(true);
        final UUID uuid = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");
        sdk.campaign(1, "c1", 1, "data", 0, 0);
        // A beacon region has no coordinates; it matches on UUID, major 7 and minor 9, the same
        // values as the trigger below.
        sdk.exec("INSERT INTO notification(id, campaignid, geofence_id, beacon_uuid, beacon_major_id, beacon_minor_id) "
                + "VALUES (20, 1, 'b1', ?, 7, 9)", uuid.toString());
        sdk.fix(52.0, 4.0, 10);

        final BeaconCallback handle = PlotSingleton.getInstance(sdk.context).newLogger("BeaconReport");
        sdk.onTaskThread(new Runnable() {
            @Override
            public void run() {
                // Beacon handling runs on the task thread; settle then lets what it queued finish.
                sdk.registry.getBeaconService().handleBeaconTriggers(
                        Collections.singletonList(new BeaconTrigger(uuid, 7, 9)),
                        Collections.<BeaconTrigger>emptyList(), handle);
            }
        });
        sdk.settle();

        assertEquals(1, sdk.notifications().size());
    }

    @Test
    public void externalRegionEnterAndExitMatch() throws Exception {
        sdk = new SdkRun(true);
        // triggerOnExit 1, so the exit below posts a second notification.
        sdk.campaign(1, "c1", 1, "data", 1, 0);
        sdk.exec("INSERT INTO notification(id, campaignid, geofence_id, is_external_region) VALUES (30, 1, 'e1', 1)");
        // trackTrigger matches regions on this custom field: store 42 matches, store 43 matches
        // nothing.
        sdk.exec("INSERT INTO custom_region_fields(notificationid, key, value) VALUES (30, 'store', '42')");
        sdk.fix(52.0, 4.0, 10);
        PlotInterfaceImpl plot = new PlotInterfaceImpl(sdk.registry.getPluginSettings(), sdk.context, false);
        List<Map<String, String>> store42 = Collections.singletonList(Collections.singletonMap("store", "42"));
        List<Map<String, String>> store43 = Collections.singletonList(Collections.singletonMap("store", "43"));

        plot.trackTrigger(store43, TriggerType.ENTER, Collections.<String, String>emptyMap());
        sdk.settle();
        assertTrue(sdk.notifications().isEmpty());

        plot.trackTrigger(store42, TriggerType.ENTER, Collections.<String, String>emptyMap());
        sdk.settle();
        assertEquals(1, sdk.notifications().size());

        plot.trackTrigger(store42, TriggerType.EXIT, Collections.<String, String>emptyMap());
        sdk.settle();
        assertEquals(2, sdk.notifications().size());
    }

    @Test
    public void openingAPostedNotificationReachesItsTarget() throws Exception {
        sdk = new SdkRun(true);
        appReceiver(SGPlotNotificationOpenReceiver.class, "plot.OpenNotification");
        ComponentName linkHandler = new ComponentName(sdk.context, "app.matching.LinkHandler");
        shadowOf(sdk.context.getPackageManager()).addActivityIfNotPresent(linkHandler);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("shop");
        shadowOf(sdk.context.getPackageManager()).addIntentFilterForActivity(linkHandler, links);
        sdk.campaign(1, "plain", 1, "data", 0, 0);
        // Type 2 opens a landing page and type 3 an app link.
        sdk.campaign(2, "page", 2, "https://example.com/page", 0, 0);
        sdk.campaign(3, "link", 3, "shop://offer/1", 0, 0);
        sdk.geofence(10, 1, "g1", 52.0, 4.0, 200);
        sdk.geofence(11, 2, "g2", 52.0, 4.0, 200);
        sdk.geofence(12, 3, "g3", 52.0, 4.0, 200);
        sdk.fix(52.0, 4.0, 10);
        match();
        assertEquals(3, sdk.notifications().size());

        for (android.app.Notification notification : sdk.notifications()) {
            // Settle after each open so its broadcast and queued work finish before the next.
            notification.contentIntent.send();
            sdk.settle();
        }

        List<String> opened = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(sdk.context).getNextStartedActivity()) != null) {
            // Landing pages are told apart by their component; every other started activity counts
            // as the link.
            opened.add(started.getComponent() != null && LandingPageActivity.class.getName().equals(started.getComponent().getClassName())
                    ? "page " + started.getData() : "link " + started.getData());
        }
        // Sorted so the check does not depend on the order notifications were posted.
        Collections.sort(opened);
        assertEquals("[link shop://offer/1, page https://example.com/page]", opened.toString());
        Intent toHost = null;
        // The last open broadcast addressed to the host receiver, if any.
        for (Intent broadcast : shadowOf(sdk.context).getBroadcastIntents()) {
            if (PlotUtil.packageScopedName(sdk.context, "plot.OpenNotification").equals(broadcast.getAction())) {
                toHost = broadcast;
            }
        }
        assertNotNull(toHost);
        // Every one of the three opens is recorded.
        assertEquals(3, sdk.count("notifications_opened"));
    }
}
