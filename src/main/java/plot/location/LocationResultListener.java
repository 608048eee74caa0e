/*
 * Declares the single-location callback and LocationSession. A session gathers fixes until one
 * meets the filter's accuracyThreshold or a delayed timeout task fires. It then calls the listener
 * and the onDone runnable once each. Batches from addLocations feed lastResult and can finish
 * early. Single fixes from addLocation only refine currentResult, which is the fallback when
 * lastResult is absent.
 */
package plot.location;

import android.location.Location;

import plot.core.TaskRunner;
import app.datasync.CancelTaskRunnable;
import app.datasync.QueuedTask;
import app.datasync.TaskExecutor;
import app.plot.model.GeoPoint;
import app.util.Absent;
import app.util.Optional;

import app.util.PlotUtil;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Location update callback.
 */
public interface LocationResultListener {

    void onLocation(final Optional<GeoPoint> location);

    /**
     * Collects location updates and reports the best one once: when it is accurate enough
     * or when the timeout runs out.
     */
    final class LocationSession {

        public final LocationFilter filter;
        public final TaskRunner taskRunner;
        /**
         * Delayed task that calls finish when the timeout expires.
         */
        public final QueuedTask cancelCallback;
        /**
         * Guards the swap of listener and onDone to null, so concurrent finish calls deliver only
         * once.
         */
        public final Object lock;

        /**
         * Set to null by finish, which marks the session as done.
         */
        public LocationResultListener listener;
        public Runnable onDone;
        public Optional<GeoPoint> currentResult;
        public Optional<GeoPoint> lastResult;

        public LocationSession(final LocationFilter filter,
                               final TaskRunner taskRunner,
                               final LocationResultListener listener,
                               final Runnable onDone,
                               final int timeoutMs) {

            this.lock = new Object();
            this.cancelCallback = new QueuedTask() {
                @Override
                public void execute() {
                    finish();
                }
            };
            this.lastResult = Absent.INSTANCE;
            this.currentResult = lastResult;
            this.filter = Objects.requireNonNull(filter);
            this.listener = Objects.requireNonNull(listener);
            this.onDone = Objects.requireNonNull(onDone);
            // All fields are set before the timeout task is queued, because that task calls
            // finish.
            this.taskRunner = taskRunner;

            ((TaskExecutor) taskRunner).enqueueDelayed(cancelCallback, timeoutMs);
        }

        public void addLocation(final Location location) {
            if (location == null) {
                return;
            }

            // Float.MAX_VALUE accepts any first fix. After that, only a fix at least as accurate
            // replaces the current one. Example: with current 30 m, a 20 m fix replaces it, while
            // a 40 m fix is filtered out and or keeps 30 m. This path never finishes the session.
            currentResult = filter
                    .selectBestLocation(Collections.singletonList(location), currentResult.isAbsent() ? Float.MAX_VALUE : currentResult.get().accuracy)
                    .or(currentResult);
        }

        public void addLocations(final List<Location> locations) {

            if (this.listener == null) {
                // already finished
                return;
            }

            PlotUtil.checkNotNull(locations);
            // Same rule as addLocation, applied to the whole batch against lastResult.
            lastResult = filter.selectBestLocation(locations, lastResult.isAbsent() ? Float.MAX_VALUE : lastResult.get().accuracy).or(lastResult);

            // Example: with a threshold of 25, a best fix of 25 m or 20 m finishes at once, while
            // 26 m waits for better fixes or the timeout.
            if (!lastResult.isAbsent() && lastResult.get().accuracy <= filter.accuracyThreshold) {
                finish();
            }
        }

        public void finish() {

            // all subsequent calls are ignored
            if (this.listener == null) {
                return;
            }

            final QueuedTask timeoutHandle = this.cancelCallback;

            final TaskExecutor executor = (TaskExecutor) taskRunner;
            // Posts the cancellation of the pending timeout task. If that task still runs, the
            // listener null check above returns early.
            executor.post(new CancelTaskRunnable(executor, timeoutHandle));

            LocationResultListener cb = null;
            Runnable done = null;

            synchronized (lock) {

                if (listener != null) {
                    cb = listener;
                    listener = null;
                }

                if (onDone != null) {
                    done = onDone;
                    onDone = null;
                }
            }

            if (cb != null) {
                // The batch result wins. currentResult is the fallback, and the delivered value is
                // absent if no fix ever passed the filter.
                cb.onLocation(lastResult.or(currentResult));
            }

            if (done != null) {
                // onDone runs after the listener, outside the lock.
                done.run();
            }
        }
    }
}
