/*
 * Decides whether a location counts as inside a geofence's match range, and whether the location
 * is accurate enough to judge at all. The radius is the range plus a margin scaled to the range.
 * On exit checks, the margin grows with poor accuracy. Distance and radius are logged on each
 * computed check.
 */
package app.matching;

import android.content.Context;

import app.database.RegionStateStore;
import app.datasync.StatusStore;
import app.datasync.TriggerMarker;
import app.geofence.monitor.GeofenceTrace;
import app.logging.core.NotificationRepository;
import app.logging.core.Preferences;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.plot.model.PlotContext;
import app.util.Optional;

import app.util.PlotUtil;

public final class GeofenceMatcher {
    public final NotificationRepository geofenceStore;

    public final RegionStateStore regionStore;

    public final Context context;

    public final Preferences settings;

    public final CommonMatchingService matchingService;

    /**
     * At or below this accuracy, a location counts as accurate for any range, and its accuracy
     * adds nothing to the exit margin.
     */
    public final float accuracyThreshold;

    public final GeofenceTrace trace;

    public final TriggerMarker marker;

    public final StatusStore status;

    public GeofenceMatcher(NotificationRepository geofenceStore,
                           RegionStateStore regionStore,
                           Preferences settings,
                           CommonMatchingService matchingService,
                           float accuracyThreshold,
                           GeofenceTrace trace, TriggerMarker marker,
                           StatusStore statusStore,
                           Context context) {
        this.geofenceStore = geofenceStore;
        this.regionStore = regionStore;
        this.context = context;
        this.settings = settings;
        this.matchingService = matchingService;
        this.accuracyThreshold = accuracyThreshold;
        this.trace = trace;
        this.marker = marker;
        this.status = statusStore;
    }

    /**
     * Returns true when the geofence lacks a location or range, so such regions count as in range.
     */
    public final boolean isWithinRange(Region geofence,
                                       GeoPoint loc,
                                       boolean checkExit, boolean accurateEnough, Optional<PlotContext> context) {
        if (geofence.location.isAbsent() || geofence.matchRange.isAbsent()) {
            return true;
        }

        // The margin is a tenth of the range, clamped to 50–250. A range of 100 gives 50 (radius
        // 150), 1,000 gives 100 (radius 1,100), and 5,000 gives 250 (radius 5,250).
        double margin =
            Math.max(Math.min(geofence.matchRange.get() / 10, 250), 50);
        double matchRadius =
            (double) geofence.matchRange.get() + margin;

        if (checkExit) {
            // On exit, the margin becomes the larger of the normal margin and the location's
            // accuracy, but only when accuracy exceeds the threshold. With range 100, threshold 50
            // and accuracy 80, the radius is 180.
            double exitMargin =
                Math.max(margin, loc.accuracy <= this.accuracyThreshold ? 0.0 :
                    loc.accuracy);
            matchRadius =
                (double) geofence.matchRange.get() + exitMargin;
        }

        // Exit checks always compute distance; enter checks need accurateEnough, otherwise they
        // return false without measuring.
        if (accurateEnough || checkExit) {
            double distance = PlotUtil.distance(loc, geofence.location);

            if (checkExit) {
                PlotUtil.logDebug(this.context,
                    context,
                    "GeofenceMatching",
                    "Distance to %s: %d (exit match range: %d)", geofence.getId(),
                    ((int) distance), (int) matchRadius);
            } else {
                PlotUtil.logDebug(this.context,
                    context,
                    "GeofenceMatching",
                    "Distance to %s: %d (match range: %d)", geofence.getId(),
                    ((int) distance), (int) matchRadius);
            }

            // The boundary counts as inside; the logs above show distance and radius truncated to
            // whole metres.
            return distance <= matchRadius;
        } else {
            PlotUtil.logDebug(this.context,
                context,
                "GeofenceMatching", "Not calculating distance to %s since " +
                "location is not accurate enough compared to the match " +
                "range: %f " +
                "(match range: %d)", geofence.getId(), loc.accuracy,
                geofence.matchRange.orElse(0));
            return false;
        }
    }

    public final boolean isAccurateEnough(GeoPoint loc,
                                          Region geofence) {
        // True when there is no range, when accuracy is at or below the threshold, or when it is
        // under twice the range. With range 30 and threshold 50, accuracy 55 passes (55 < 60) but
        // 70 fails. The absent check short-circuits before get().
        return geofence.matchRange.isAbsent() || loc.accuracy <=
            this.accuracyThreshold ||
            loc.accuracy < (geofence.matchRange.get() * 2);
    }
}
