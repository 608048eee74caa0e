/*
 * Holds the stores, matching service, context and tracker used for beacon filtering, along with a
 * list of external regions. It also tests whether a region's custom fields equal any one of a set
 * of filter maps.
 */
package app.matching;

import android.content.Context;

import app.database.RegionStateStore;
import app.datasync.StatusStore;
import app.logging.core.NotificationRepository;
import app.plot.model.Region;
import app.util.EventTracker;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BeaconFilter {
    public List<Region> externalRegions;
    public RegionStateStore matchingStore;
    public NotificationRepository notificationStore;
    public StatusStore statusStore;
    public CommonMatchingService monitor;
    public Context context;
    public EventTracker tracker;

    {
        // Starts empty rather than null, so readers can iterate before any external regions are
        // set.
        this.externalRegions = Collections.emptyList();
    }

    public BeaconFilter(NotificationRepository notificationStore, RegionStateStore matchingStore, StatusStore statusStore, CommonMatchingService monitor, Context context, EventTracker tracker) {
        this.notificationStore = notificationStore;
        this.matchingStore = matchingStore;
        this.statusStore = statusStore;
        this.monitor = monitor;
        this.context = context;
        this.tracker = tracker;
    }

    /**
     * Walks the filters in order and returns true at the first one equal to the region's
     * customRegionFields, so an empty collection gives false. The test is equals against the whole
     * filter map, not a key-by-key check, so a filter holding only some of the region's fields
     * does not match.
     */
    public final boolean matchesAnyFilter(Region region, Collection<? extends Map<String, String>> filters) {
        Iterator iterator = filters.iterator();

        Map filter;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            filter = (Map) iterator.next();
        } while (!region.customRegionFields.equals(filter));

        return true;
    }
}
