/*
 * Holds the stores and services used for notification filtering, and decides whether a region's
 * beacon major/minor matches any given beacon trigger.
 */
package app.matching;

import android.content.Context;

import app.database.NotificationStore;
import app.database.RegionStateStore;
import app.datasync.StatusStore;
import app.datasync.TriggerMarker;
import app.geofence.monitor.GeofenceTrace;
import app.plot.model.BeaconTrigger;
import app.plot.model.Region;
import app.util.Optional;

import java.util.Collection;

public class NotificationFilter {

    public final NotificationStore store;

    public final RegionStateStore regionStore;

    public final CommonMatchingService matchingService;

    public final Context context;

    public final StatusStore status;

    public final GeofenceTrace trace;

    public final TriggerMarker marker;

    public NotificationFilter(
        NotificationStore store,
        RegionStateStore regionStore,
        CommonMatchingService matchingService,
        Context context,
        StatusStore status,
        GeofenceTrace trace,
        TriggerMarker marker) {
        this.store = store;
        this.regionStore = regionStore;
        this.matchingService = matchingService;
        this.context = context;
        this.status = status;
        this.trace = trace;
        this.marker = marker;
    }

    /**
     * Returns true on the first matching tag, and false for an empty collection or a region with
     * no major. Region major 5 with no minor matches tag (5, 9). Region (5, 2) against tags [(5,
     * 3), (5, 2)] matches on the second tag.
     */
    public final boolean matchesFilter(Region geofence,
                                       Collection<BeaconTrigger> tags) {
        for (BeaconTrigger tag : tags) {
            int major = tag.major;
            int minor = tag.minor;
            Optional<Integer> geoMajorOpt = geofence.major;
            if (!geoMajorOpt.isAbsent()) {
                Integer gMajor = geoMajorOpt.get();
                // Comparing an Integer with an int unboxes it, so the values themselves are
                // compared.
                if (gMajor != major) {
                    continue;
                }
                Optional<Integer> geoMinorOpt = geofence.minor;
                if (geoMinorOpt.isAbsent()) {
                    return true;
                }
                Integer gMinor = geoMinorOpt.get();
                if (gMinor == minor) {
                    return true;
                }
            }
        }
        return false;
    }
}
