package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.plot.model.Coordinates;
import app.plot.model.Region;
import app.plot.model.RegionType;
import app.util.Absent;
import app.util.Present;

/** Entered, has-to-leave and dwelling state between match runs. */
@RunWith(RobolectricTestRunner.class)
public class RegionStateStoreTest {
    RegionStateStore store;

    @Before
    public void setUp() {
        store = new PlotDatabase(RuntimeEnvironment.getApplication()).regionState;
    }

    @SuppressWarnings("unchecked")
    static Region geofence(String geofenceId, int id, int dwellMinutes) {
        // This region belongs to campaign c1, and its only cooldown group is c1. Here id is the
        // internal row id.
        return new Region("c1", new Present<>(geofenceId), new Present<>(new Coordinates(52.0, 4.0)), Absent.INSTANCE,
                Absent.INSTANCE, "Hello", new LinkedList<>(), "data", "name", new Present<>(200), false, dwellMinutes,
                new LinkedList<>(), false, false, false, false, Collections.singletonList("c1"), new LinkedList<>(), id,
                Absent.INSTANCE, Absent.INSTANCE, new HashMap<>(), new HashMap<>(), false);
    }

    @Test
    public void shownRegionIsSuppressedUntilTheDeviceLeavesIt() {
        Region region = geofence("g1", 10, 0);
        // Entered state is kept per region type and keyed by the getId string.
        store.saveEntered(new HashSet<>(Collections.singletonList(region.getId())), RegionType.GEOFENCE);
        // A leave request suppresses the region for as long as it stays entered.
        store.addLeaveRequest(region.getId(), RegionType.GEOFENCE);

        Collection<Region> suppressed = store.findSuppressed(Collections.singletonList(region), RegionType.GEOFENCE);
        assertEquals(Collections.singletonList(region), suppressed);

        // left: no longer entered, so the leave request is done with
        store.saveEntered(new HashSet<String>(), RegionType.GEOFENCE);
        assertTrue(store.findSuppressed(Collections.singletonList(region), RegionType.GEOFENCE).isEmpty());
        // Leaving clears the leave request as well as the suppression.
        assertTrue(store.getLeaveRequests(RegionType.GEOFENCE).isEmpty());
    }

    @Test
    public void dwellIsDueAfterItsMinutes() {
        Region quick = geofence("g1", 10, 0);
        Region slow = geofence("g2", 11, 5);
        store.insert(new HashSet<>(Arrays.asList(quick, slow)));

        Date now = new Date();
        // One second later only the 0-minute dwell is due, since g2 needs 5 minutes.
        assertEquals(Collections.singleton(quick.getId()), store.getDwelling(new Date(now.getTime() + 1000L), RegionType.GEOFENCE));
        // At 300,000 + 1,000 ms after now, both dwells are due.
        assertEquals(2, store.getDwelling(new Date(now.getTime() + 5 * 60_000L + 1000L), RegionType.GEOFENCE).size());
        // A null date returns every stored region of the type, whatever its time.
        assertEquals(2, store.getDwelling(null, RegionType.GEOFENCE).size());
        // Both regions are geofences, so no beacon region dwells.
        assertTrue(store.getDwelling(null, RegionType.BEACON).isEmpty());

        // Regions are removed by their getId strings.
        store.remove(Collections.singleton(quick.getId()));
        assertEquals(Collections.singleton(slow.getId()), store.getDwelling(null, RegionType.GEOFENCE));
    }
}
