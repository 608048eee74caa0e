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
    public List<Region> beacons;
    public RegionStateStore matchingStore;
    public NotificationRepository settingsStore;
    public StatusStore statusStore;
    public CommonMatchingService monitor;
    public Context context;
    public EventTracker locationStore;

    {
        // Starts empty rather than null, so readers can iterate before any beacons are set.
        this.beacons = Collections.emptyList();
    }

    public BeaconFilter(NotificationRepository settingsStore, RegionStateStore matchingStore, StatusStore statusStore, CommonMatchingService monitor, Context context, EventTracker locationStore) {
        this.settingsStore = settingsStore;
        this.matchingStore = matchingStore;
        this.statusStore = statusStore;
        this.monitor = monitor;
        this.context = context;
        this.locationStore = locationStore;
    }

    /**
     * Returns true on the first filter whose map equals the region's custom fields. Equality
     * requires exactly the same keys and values, not a subset. An empty filter collection gives
     * false.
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
