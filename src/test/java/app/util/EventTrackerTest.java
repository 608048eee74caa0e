package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    /**
     * The loggers share one wake lock. It stays held while any logger is open and is let go when
     * the last one ends.
     */
    @Test
    public void wakeLockIsReleasedOnlyAfterTheLastHandleEnds() {
        EventTracker tracker = new EventTracker(RuntimeEnvironment.getApplication(), false);
        EventTracker.EventLogger first = tracker.newLogger("first");
        // The lock acquired for the first logger; the second logger reuses it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        EventTracker.EventLogger second = tracker.newLogger("second");
        first.begin("nested");
        assertTrue(lock.isHeld());

        first.end("nested");
        // Both steps of first are closed, but second is still open.
        first.end("first");
        assertTrue(lock.isHeld());

        second.end("second");
        assertFalse(lock.isHeld());
        // Ending an ended handle again must leave the tracker released.
        second.end("second");
        assertFalse(tracker.isHeld());
    }
}
