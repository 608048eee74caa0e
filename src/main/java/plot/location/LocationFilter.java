/*
 * Android Locations pass through several checks. Nulls are skipped. Fixes further than
 * maxAgeMillis from the clock's current time are dropped unless ignoreAge is set, and so are fixes
 * whose radius exceeds the caller's currentAccuracy. Among the rest, the smallest radius wins and
 * is returned as a GeoPoint. If nothing passes, the result is absent.
 */
package plot.location;

import android.location.Location;

import app.plot.model.GeoPoint;
import app.system.UtcClock;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;

import java.util.Collection;

/**
 * Picks the most accurate location that is recent enough and no less accurate than required.
 */
public final class LocationFilter {

    public final UtcClock clock;
    public final boolean ignoreAge;
    /**
     * This method does not read accuracyThreshold. LocationSession uses it as the radius that ends
     * a session.
     */
    public final int accuracyThreshold;
    public final int maxAgeMillis;

    public LocationFilter(final UtcClock clock,
                          final boolean ignoreAge,
                          final int accuracyThreshold,
                          final int maxAgeMillis) {

        this.clock = clock;
        this.ignoreAge = ignoreAge;
        this.accuracyThreshold = accuracyThreshold;
        this.maxAgeMillis = maxAgeMillis;
    }

    public final Optional<GeoPoint> selectBestLocation(final Collection<Location> locations, float currentAccuracy) {

        // An empty collection returns absent before the clock is read.
        if (locations.isEmpty()) {
            return Absent.INSTANCE;
        }

        final long nowMillis = clock.utcNow().getTimeInMillis();

        Location bestLocation = null;

        for (final Location location : locations) {

            if (location != null) {

                boolean isOlder = false;
                if (!ignoreAge) {

                    // The difference is absolute, so timestamps in the future are rejected too.
                    // Example: with a maximum of 60000, a fix 90000 ms old or 90000 ms ahead is
                    // skipped.
                    final long deltaMillis = Math.abs(location.getTime() - nowMillis);
                    if (deltaMillis > maxAgeMillis) {
                        isOlder = true;
                    }
                }
                if (isOlder) {
                    continue;
                }

                // Accuracy is a radius in meters, so larger is worse. A radius equal to
                // currentAccuracy still passes.
                if (location.getAccuracy() > currentAccuracy) {
                    continue;
                }

                // The strict comparison keeps the first of several equally accurate fixes.
                if (bestLocation == null || bestLocation.getAccuracy() > location.getAccuracy()) {
                    bestLocation = location;
                }
            }
        }

        if (bestLocation == null) {
            return Absent.INSTANCE;
        } else {
            final GeoPoint geoPoint = new GeoPoint(bestLocation.getLatitude(), bestLocation.getLongitude(), bestLocation.getAccuracy());
            return new Present<>(geoPoint);
        }
    }
}
