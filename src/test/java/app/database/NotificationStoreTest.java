package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.datasync.UpdateListener;
import app.plot.model.CooldownGroup;
import app.plot.model.FailureReason;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.plot.model.RegionType;
import app.plot.model.Rejection;

/** Notifications stored in the _plot tables and loaded as the matcher loads them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationStoreTest {
    /**
     * Id of the app-wide cooldown group. It is listed first in a region's groups unless the
     * campaign ignores app cooldown.
     */
    static final String APP_GROUP = "00000000000000000000000000000000";
    /**
     * This point lies 0.005 degrees north of the geofence centres at 52.0, 4.0, so it is inside
     * their 0.01 boxes.
     */
    static final GeoPoint HERE = new GeoPoint(52.005, 4.0, 10f);

    PlotDatabase db;
    final List<Rejection> rejections = new ArrayList<>();
    final List<Region> loaded = new ArrayList<>();
    final UpdateListener listener = new UpdateListener() {
        @Override
        public void onLoaded(List<Rejection> r, List<Region> notifications, GeoPoint location) {
            rejections.addAll(r);
            loaded.addAll(notifications);
        }

        @Override
        public boolean shouldRetry() {
            return true;
        }
    };

    @Before
    public void setUp() {
        db = new PlotDatabase(RuntimeEnvironment.getApplication());
        // Cooldown groups are keyed by the app group, the campaign server_id c1 and the
        // geofence_id g-in.
        db.exec("INSERT INTO cooldown_group(id, value) VALUES (?, 3600), ('c1', 600), ('g-in', 60)", APP_GROUP);
    }

    /**
     * Passing 1 for ignoreAppCooldown drops the app group from the region's cooldown groups.
     */
    void campaign(int rowId, String serverId, int ignoreAppCooldown) {
        db.exec("INSERT INTO campaign(id, server_id, message, handler_type, data, trigger_on_exit, dwelling_minutes, ignore_app_cooldown) "
                + "VALUES (?, ?, 'Hello', 1, 'data', 0, 0, ?)", rowId, serverId, ignoreAppCooldown);
    }

    /** A geofence with a square match box of +-halfBox degrees around its centre. */
    void geofence(int id, int campaignRowId, String geofenceId, double lat, double lon, double halfBox) {
        // match_range is always 200 here, and the latitude and longitude half-box both take
        // halfBox.
        db.exec("INSERT INTO notification(id, campaignid, geofence_id, latitude, longitude, match_range, match_range_lat, match_range_long) "
                + "VALUES (?, ?, ?, ?, ?, 200, ?, ?)", id, campaignRowId, geofenceId, lat, lon, halfBox, halfBox);
    }

    List<Region> load(boolean offered) {
        // With offered false, regions marked offered are left out. Rejections and loaded regions
        // also reach the listener.
        return db.notifications.loadEligible(HERE, 10, offered, RegionType.GEOFENCE, Collections.<String>emptyList(), listener);
    }

    static List<String> groupIds(Region region) {
        List<String> ids = new ArrayList<>();
        for (CooldownGroup group : region.cooldownGroups) {
            ids.add(group.id);
        }
        return ids;
    }

    @Test
    public void storedGeofenceLoadsInsideFirstWithItsDetails() {
        campaign(1, "c1", 0);
        geofence(10, 1, "g-in", 52.0, 4.0, 0.01);
        // centre nearer to the point, but its box does not hold it
        geofence(11, 1, "g-near", 52.0051, 4.0, 0.00001);
        db.exec("INSERT INTO custom_region_fields(notificationid, \"key\", value) VALUES (10, 'k', 'v')");
        db.exec("INSERT INTO trigger_properties(notificationid, \"key\", value) VALUES (10, 't', 'u')");

        List<Region> regions = load(false);

        // g-near still loads even though its box misses HERE.
        assertEquals(2, regions.size());
        // Inside-box regions come first, even though g-near's centre is 0.0001 degrees away
        // against 0.005 for g-in.
        Region inside = regions.get(0);
        // getId joins the campaign server_id and the geofence_id with ';', while id is the
        // notification row id.
        assertEquals("c1;g-in", inside.getId());
        assertEquals(10, inside.id);
        assertEquals(RegionType.GEOFENCE, inside.regionType());
        assertEquals(52.0, inside.location.get().latitude, 0);
        assertEquals(Integer.valueOf(200), inside.matchRange.get());
        assertEquals(Collections.singletonMap("k", "v"), inside.customRegionFields);
        assertEquals(Collections.singletonMap("t", "u"), inside.triggerProperties);
        assertEquals(java.util.Arrays.asList(APP_GROUP, "c1", "g-in"), groupIds(inside));
        // The listener receives the same list that loadEligible returns.
        assertEquals(regions, loaded);
        // reloading by internal id gives the same (equal) regions
        assertTrue(db.notifications.loadByIds(Collections.singletonList(10)).contains(inside));
    }

    @Test
    public void offeredRegionsAreLeftOutUntilUnmarked() {
        campaign(1, "c1", 0);
        geofence(10, 1, "g-in", 52.0, 4.0, 0.01);

        // Marking the region offered hides it from load(false) but not from load(true).
        db.notifications.markOffered(Collections.singletonList(10), true);
        assertTrue(load(false).isEmpty());
        assertEquals(1, load(true).size());

        db.notifications.markOffered(Collections.singletonList(10), false);
        assertEquals(1, load(false).size());
    }

    @Test
    public void timespanAndSegmentationRejectWithTheirReason() {
        campaign(1, "c1", 0);
        geofence(10, 1, "g-in", 52.0, 4.0, 0.01);
        // This timespan ends at 1000, long before now, so region 10 falls outside its opening
        // hours.
        db.exec("INSERT INTO timespan(campaignid, startTimestamp, endTimestamp) VALUES (1, 0, 1000)");
        campaign(2, "c2", 0);
        geofence(20, 2, "g2", 52.0, 4.0, 0.01);
        // string property "plan" must equal "gold"
        db.exec("INSERT INTO segmentation_property(campaignid, \"key\", value, property_type, operator) VALUES (2, 'plan', 'gold', 2, 1)");
        // Segmentation key plan is matched against the device property s_plan, and silver fails
        // the equality.
        db.settings.putProperty("s_plan", "silver", false);

        assertTrue(load(false).isEmpty());
        // Each rejected region is reported once, with its own reason.
        assertEquals(2, rejections.size());
        for (Rejection rejection : rejections) {
            assertEquals(rejection.region.id == 10 ? FailureReason.OUTSIDE_OPENING_HOURS : FailureReason.SEGMENTATION_FILTERED,
                    rejection.reason);
        }

        db.settings.putProperty("s_plan", "gold", false);
        // rejections keeps growing across loads, and this later load is not checked against it.
        List<Region> regions = load(false);
        // Region 10 is still outside its timespan, so only region 20 loads.
        assertEquals(1, regions.size());
        assertEquals(20, regions.get(0).id);
    }

    @Test
    public void frequencyCapCountsHistoryWithinItsInterval() {
        campaign(1, "c1", 0);
        geofence(10, 1, "g-in", 52.0, 4.0, 0.01);
        // at most 0 earlier deliveries of "seg1" in the last hour (count < 1)
        db.exec("INSERT INTO segmentation_property(campaignid, \"key\", value, property_type, operator, interval, occurrences) "
                + "VALUES (1, 'seg1', '', 1, 7, 3600, 1)");
        // Two hours ago is outside the 3600 s interval, so this entry is not counted and the
        // region still loads.
        db.history.insertSegmentationHistory(Collections.singletonList("seg1"), System.currentTimeMillis() - 7200 * 1000L);
        assertEquals(1, load(false).size());

        // One minute ago is inside the hour, and a count of 1 is not below occurrences 1, so the
        // region is filtered.
        db.history.insertSegmentationHistory(Collections.singletonList("seg1"), System.currentTimeMillis() - 60 * 1000L);
        assertTrue(load(false).isEmpty());
        // Index 0 works because the load at the earlier step rejected nothing.
        assertEquals(FailureReason.SEGMENTATION_FILTERED, rejections.get(0).reason);
    }

    @Test
    public void campaignIgnoringAppCooldownHasNoAppGroup() {
        campaign(1, "c1", 1);
        geofence(10, 1, "g-in", 52.0, 4.0, 0.01);

        assertEquals(java.util.Arrays.asList("c1", "g-in"), groupIds(load(false).get(0)));
    }
}
