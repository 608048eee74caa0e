package app.matching;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.plot.model.Coordinates;
import app.plot.model.CooldownGroup;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.plot.model.SegmentationProperty;
import app.plot.model.Timespan;
import app.util.Absent;
import app.util.Present;

/** The distance rules of a geofence run: the radius margin, the accuracy threshold and the exit margin. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceMatcherTest {
    /**
     * Mean Earth radius times pi/180 gives metres per degree of latitude, about 111195 m.
     */
    static final double METRES_PER_DEGREE = 6371000 * Math.PI / 180;

    /**
     * The 200f is the accuracy threshold that the 200 m cases in the accuracy test depend on.
     */
    final GeofenceMatcher matcher = new GeofenceMatcher(null, null, null, null, 200f, null, null, null,
            RuntimeEnvironment.getApplication());

    @SuppressWarnings("unchecked")
    static Region geofence(int radius) {
        return new Region("c1", new Present<>("g1"), new Present<>(new Coordinates(52.0, 4.0)),
                Absent.INSTANCE, Absent.INSTANCE, "Hello",
                Collections.<CooldownGroup>emptyList(), "data", "name", new Present<>(radius), true, 0,
                Collections.<Timespan>emptyList(), false, false, false, false, Collections.<String>emptyList(),
                Collections.<SegmentationProperty>emptyList(), 1, Absent.INSTANCE,
                Absent.INSTANCE, Collections.<String, String>emptyMap(),
                Collections.<String, String>emptyMap(), false);
    }

    /** A fix the given number of metres north of the geofence centre. */
    static GeoPoint north(double metres, float accuracy) {
        // Only the latitude moves, so the fix lies due north by the given distance. For example,
        // 1080 m is about 0.00971 degrees.
        return new GeoPoint(52.0 + metres / METRES_PER_DEGREE, 4.0, accuracy);
    }

    @SuppressWarnings("unchecked")
    boolean enters(Region region, GeoPoint fix) {
        // The third argument false marks an entry check; staysInside passes true for the exit
        // check.
        return matcher.isWithinRange(region, fix, false, matcher.isAccurateEnough(fix, region),
                Absent.INSTANCE);
    }

    @SuppressWarnings("unchecked")
    boolean staysInside(Region region, GeoPoint fix) {
        return matcher.isWithinRange(region, fix, true, matcher.isAccurateEnough(fix, region),
                Absent.INSTANCE);
    }

    @Test
    public void radiusGetsATenthAsMarginHeldBetween50And250() {
        // 1000 m: margin 100
        assertTrue(enters(geofence(1000), north(1080, 10)));
        // 1130 m lies past 1000 + 100 = 1100 m.
        assertFalse(enters(geofence(1000), north(1130, 10)));
        // 100 m: margin at least 50
        assertTrue(enters(geofence(100), north(140, 10)));
        // A tenth of 100 is 10, raised to 50, so the limit is 150 m: 140 is inside and 160 is
        // outside.
        assertFalse(enters(geofence(100), north(160, 10)));
        // 5000 m: margin at most 250
        assertTrue(enters(geofence(5000), north(5230, 10)));
        // A tenth of 5000 is 500, capped at 250, so the limit is 5250 m: 5230 is inside and 5280
        // is outside.
        assertFalse(enters(geofence(5000), north(5280, 10)));
    }

    @Test
    public void inaccurateFixNeverEntersASmallGeofence() {
        // accuracy above 200 m and not under twice the radius
        assertFalse(enters(geofence(100), north(0, 250)));
        // under twice the radius counts as accurate
        assertTrue(enters(geofence(150), north(0, 250)));
        // 200 m or better is always accurate enough
        assertTrue(enters(geofence(50), north(0, 200)));
    }

    @Test
    public void exitWidensTheMarginToAnInaccurateFix() {
        // 400 m from a 100 m geofence: outside the 50 m margin, inside a 350 m accuracy
        assertFalse(staysInside(geofence(100), north(400, 150)));
        // The 300 m past the radius fits within a 350 m accuracy but not within 150 m.
        assertTrue(staysInside(geofence(100), north(400, 350)));
    }
}
