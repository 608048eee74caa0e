/*
 * Passes location requests to a delegate, but makes at most one delegate request in each 10-second
 * window. Callers in the same window share one CachedLocationRequest. They get its result at once
 * if it has completed, or are queued until the delegate answers it. If PLOT_SERVICE_ENABLED is
 * false, every caller gets an absent location immediately and the delegate is not called.
 */
package plot.location;

import android.content.Context;

import app.database.SettingsStore;
import app.logging.core.Preferences;
import app.plot.model.GeoPoint;
import app.plot.model.PlotContext;
import app.system.UtcClock;
import app.util.Absent;
import app.util.Optional;

import app.util.PlotUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// Shares one delegate request among callers that ask within 10 seconds of each other.
public class CachingLocationProvider implements LocationRequester {

    /**
     * The request shared by callers in the current window. It stays null until the first request
     * made while the service is enabled.
     */
    public CachedLocationRequest cache;
    /**
     * Wall-clock time in milliseconds of the last delegate request. 0 means no request yet.
     */
    public long lastRequestTime = 0L;
    public final UtcClock clock;
    public final LocationRequester delegate;
    public final Preferences settings;
    public final Context context;

    public CachingLocationProvider(final UtcClock clock,
                                   final LocationRequester delegate,
                                   final Preferences settings,
                                   Context context) {
        this.clock = clock;
        this.delegate = delegate;
        this.settings = settings;
        this.context = context;
    }

    @Override
    public void requestLocation(final LocationResultListener listener, final Optional<PlotContext> context) {

        // A missing setting counts as enabled.
        boolean serviceEnabled = ((SettingsStore) settings).getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(Boolean.TRUE);
        if (!serviceEnabled) {
            PlotUtil.logDebug(this.context, context, "CachingLocationDao", "There was request for location but Geoservice is disabled.");
            listener.onLocation(Absent.INSTANCE);
        } else {
            boolean shouldRequestLocation;

            long currentRequestTime = new Date().getTime();

            // Example: last request at 1000 and now 9000 gives a gap of 8000, which is not above
            // 10000, so the existing cache is reused. At 12000 the gap is 11000 and a new request
            // is made. Math.abs also starts a new request after a large backward clock jump.
            shouldRequestLocation = lastRequestTime == 0L || Math.abs(currentRequestTime - lastRequestTime) > 10000;

            if (shouldRequestLocation) {
                // The new cache is assigned before the delegate is called. A delegate that answers
                // synchronously therefore marks it complete, and the check below delivers the
                // result directly.
                cache = new CachedLocationRequest();
                delegate.requestLocation(cache, context);
                lastRequestTime = currentRequestTime;
            }

            // add listener to async location cache request
            if (cache.complete) {
                // The shared request has already finished, so its stored result, possibly absent,
                // is delivered synchronously.
                listener.onLocation(cache.location);
            } else {
                // The listener is called later, when the delegate calls onLocation on this cache.
                cache.listeners.add(listener);
            }
        }
    }

    /**
     * Listener handed to the delegate. It stores the result, marks itself complete and passes the
     * result to every listener queued so far.
     */
    public static class CachedLocationRequest implements LocationResultListener {

        public Optional<GeoPoint> location;
        public boolean complete;
        public List<LocationResultListener> listeners = new ArrayList<>();

        public CachedLocationRequest() {
        }

        @Override
        public void onLocation(final Optional<GeoPoint> location) {

            this.location = location;
            this.complete = true;

            for (final LocationResultListener instance : listeners) {
                instance.onLocation(location);
            }

            // Clearing the list stops a later onLocation from notifying the same listeners twice.
            // Callers arriving after completion are served by requestLocation from the stored
            // location.
            listeners.clear();
        }
    }
}
