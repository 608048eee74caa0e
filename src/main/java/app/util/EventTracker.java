package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicInteger;

import plot.core.BeaconCallback;

/**
 * Hands out the handles that keep the device awake while the SDK works: it holds a partial wake lock
 * while any handle is open and releases it when the last one ends.
 */
public class EventTracker {

    private static final AtomicInteger nextLockIndex = new AtomicInteger();

    private final PowerManager.WakeLock wakeLock;
    private int openHandles;

    public EventTracker(Context context, boolean referenceCounted) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "plot:EventTracker");
        // opened and closed call acquire and release only once per open stretch, so the lock is
        // held at most once either way.
        wakeLock.setReferenceCounted(referenceCounted);
    }

    /** A new handle, begun once under the given name. */
    public EventLogger newLogger(String name) {
        EventLogger logger = new EventLogger(this);
        logger.begin(name);
        return logger;
    }

    /** A handle that ends itself after timeout milliseconds. */
    public EventLogger newLogger(final String name, int timeout) {
        final EventLogger logger = newLogger(name);
        // The timed end runs on the main thread. If the handle has already ended by then, depth is
        // 0 and the timed end does nothing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                logger.end(name);
            }
        }, timeout);
        return logger;
    }

    public synchronized boolean isHeld() {
        return openHandles > 0;
    }

    synchronized void opened() {
        // Acquires only on the step from 0 to 1, so nested handles share a single hold.
        if (openHandles++ == 0) {
            wakeLock.acquire();
        }
    }

    synchronized void closed() {
        // Releases only when the last handle closes. Every closed call must pair with an earlier
        // opened call.
        if (--openHandles == 0) {
            wakeLock.release();
        }
    }

    /**
     * The handle: open while its begins outnumber its ends. Further begins and ends nest, under
     * whichever name the caller gives.
     */
    public static class EventLogger implements BeaconCallback {
        /**
         * Unique per handle across all trackers in the process.
         */
        public final int lockIndex = nextLockIndex.incrementAndGet();
        private final EventTracker tracker;
        private int depth;

        EventLogger(EventTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public void begin(String name) {
            synchronized (this) {
                // Only the first begin opens the tracker. The tracker call sits outside this
                // monitor, so the handle's lock is never held while the tracker's lock is taken.
                if (depth++ > 0) {
                    return;
                }
            }
            tracker.opened();
        }

        @Override
        public void end(String name) {
            synchronized (this) {
                // Extra ends at depth 0 are ignored, and only the end that brings depth to 0
                // closes the tracker.
                if (depth == 0 || --depth > 0) {
                    return;
                }
            }
            tracker.closed();
        }
    }
}
