/*
 * Handles broadcasts with the external-region-trigger action and matches them against a cached
 * list of nearby external regions. dispatch stops if the service setting is off, opens a trace
 * context and logs the request's filters. If the cache was refreshed within the last minute, it
 * calls matchExternalTrigger right away. Otherwise it hands the request to ExternalRegionCallback
 * along with a location request. The shared state is the cache in state.externalRegions and the
 * lastCheckTime stamp: refreshRegionMatches fills both, isCheckFresh reads the stamp, and
 * resetBeacons clears both.
 */
package app.matching;

import android.content.Context;
import android.content.Intent;

import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;
import app.beacon.BeaconListener;
import app.database.NotificationStore;
import app.database.RegionStateStore;
import app.database.SettingsStore;
import app.datasync.Marker;
import app.datasync.NotificationsLoadedListener;
import app.datasync.StatusStore;
import app.datasync.TriggerContextStore;
import plot.location.LocationRequester;
import app.logging.core.NotificationRepository;
import app.logging.core.Preferences;
import app.plot.model.ExternalRegionRequest;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.plot.model.RegionType;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.system.UtcClock;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;
import app.util.Validator;

import app.util.PlotUtil;
import com.calravik.retail.android.TriggerType;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Of the BeaconListener lifecycle methods, only resetBeacons does anything; stop, start,
 * invalidate and refresh leave the cache and timestamp untouched.
 */
public class ExternalRegionTrigger implements ReceiverRegistry, BeaconListener {

    public final UtcClock clock;

    public final LocationRequester locationRequester;

    /**
     * Its externalRegions list is the cache that this class refreshes and clears; its
     * matchingStore, statusStore and monitor are used during matching.
     */
    public final BeaconFilter state;

    public final Marker tracker;

    public final StatusStore statusStore;

    public final Validator validator;

    public final Context context;

    public final Preferences settings;

    /**
     * Stays Absent until the first refresh and goes back to Absent in resetBeacons, so
     * isCheckFresh returns false and the next trigger requests a new location.
     */
    public Optional<Long> lastCheckTime = Absent.INSTANCE;

    public ExternalRegionTrigger(
        UtcClock clock,
        Validator validator,
        BeaconFilter state,
        Marker tracker,
        LocationRequester locationRequester, StatusStore statusStore,
        Preferences settings,
        Context context) {
        this.clock = clock;
        this.validator = validator;
        this.state = state;
        this.tracker = tracker;
        this.locationRequester = locationRequester;
        this.statusStore = statusStore;
        this.settings = settings;
        this.context = context;
    }

    /**
     * Reloads the eligible external regions around loc, capped at 100, into
     * beaconFilter.externalRegions and marks the cache fresh. Region ids that are already entered
     * or dwelling go in as tags for the load.
     */
    public static void refreshRegionMatches(ExternalRegionTrigger self,
                                            GeoPoint loc) {
        BeaconFilter beaconFilter = self.state;
        // Entered and dwelling ids are collected into one HashSet, so an id in both sets is passed
        // only once.
        Set<String> enteredRegions = beaconFilter.matchingStore.getEntered(RegionType.EXTERNAL);
        // Dwelling is evaluated at the matching store clock's current UTC time, in milliseconds.
        Set<String> dwellingRegions =
            beaconFilter.matchingStore.getDwelling(
                beaconFilter.matchingStore.clock.utcNow().getTime(),
                RegionType.EXTERNAL);
        AbstractCollection<String> tags = new HashSet<String>();
        tags.addAll(enteredRegions);
        tags.addAll(dwellingRegions);

        final BeaconCallback receiver =
            beaconFilter.tracker.newLogger("ExternalRegionMatching");

        NotificationRepository store = beaconFilter.notificationStore;
        Context context = beaconFilter.context;
        receiver.begin("NotificationsLoaded");
        NotificationsLoadedListener listener =
            new NotificationsLoadedListener(context, receiver);
        // The result replaces the whole cache rather than merging with it; 100 is the cap on how
        // many regions are loaded.
        beaconFilter.externalRegions =
            ((NotificationStore) store).loadEligible(loc,
                100, true, RegionType.EXTERNAL, tags,
                listener);

        receiver.end("ExternalRegionMatching");

        // Stamped with wall-clock Date, the same source isCheckFresh compares against, so the age
        // check uses one clock.
        self.lastCheckTime = new Present<Long>(new Date().getTime());
    }

    @Override
    public Collection<String> getActions() {
        // This is the only action handled; dispatch compares against the same string and ignores
        // any other intent.
        return Collections.singletonList(
            "com.calravik.internal.external-region-trigger");
    }

    @Override
    public void dispatch(Intent intent, BeaconCallback callback) {
        if ("com.calravik.internal.external-region-trigger".equals(
            intent.getAction())) {
            // The request travels as the serializable extra "request"; a value of another type
            // makes this cast throw ClassCastException.
            ExternalRegionRequest triggerRequest =
                (ExternalRegionRequest) intent.getSerializableExtra(
                    "request");

            // A missing setting counts as enabled, so only an explicit false stops the trigger;
            // the return comes before any context is created.
            Boolean enabled =
                ((SettingsStore) this.settings)
                    .getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(Boolean.TRUE);
            if (!enabled) {
                PlotUtil.logDebug(this.context, Absent.INSTANCE,
                    "ExternalRegion",
                    "There was an external trigger but Plot is disabled.");
                return;
            }

            // This context is passed to matching or to the location request, and is expired at the
            // end of dispatch on both branches.
            Optional<PlotContext> context =
                ((TriggerContextStore) this.tracker).createContext(TriggerSource.TRIGGER_EXTERNAL_REGION,
                    ExternalRegionTrigger.class);

            // Formats the region filters of the request for the log message.
            Collection filters = triggerRequest.filters;
            String filterText;
            // Null filters log as "(null)" and an empty list as "[]"; two filters a and b give
            // "[a,b]".
            if (filters == null) {
                filterText = "(null)";
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append('[');
                // The first flag puts commas only between entries, never before the first one.
                boolean first = true;
                for (Map filter : (Collection<Map>) filters) {
                    if (first) {
                        first = false;
                    } else {
                        builder.append(",");
                    }
                    builder.append(PlotUtil.toText(filter));
                }
                filterText = builder.append(']').toString();
            }

            PlotUtil.logDebug(this.context,
                context,
                "ExternalRegion",
                "Checking external regions for %s: %s", triggerRequest.triggerType,
                filterText);

            // Passing true selects the one-minute window; within it the cached regions are matched
            // directly, with no new location.
            if (isCheckFresh(true)) {
                this.matchExternalTrigger(triggerRequest, callback, context);
            } else {
                // Stale or missing cache: the callback is begun under "ExternalRegion", and the
                // request, callback and the same context go to ExternalRegionCallback.
                callback.begin("ExternalRegion");
                ((TriggerContextStore) this.tracker).closeContext(context);
                this.locationRequester.requestLocation(
                    new ExternalRegionCallback(this, triggerRequest, callback, context),
                    context);
            }
            ((TriggerContextStore) this.tracker).expireContexts(context);
        }
    }

    /**
     * Returns false when no refresh has happened; otherwise the window is 60,000 ms for external
     * checks and 900,000 ms otherwise. With the last check 2 minutes ago, external gives 120,000 <
     * 60,000, which is false, and non-external gives true. Math.abs also treats a stamp slightly
     * in the future as fresh.
     */
    public final boolean isCheckFresh(boolean external) {
        if (this.lastCheckTime.isAbsent()) {
            return false;
        }
        Long lastCheck = this.lastCheckTime.get();
        long now = new Date().getTime();
        long delta;
        if (external) {
            delta = 60 * 1000;
        } else {
            delta = 15 * 60 * 1000;
        }
        return Math.abs(lastCheck - now) < delta;
    }

    public final void matchExternalTrigger(ExternalRegionRequest request,
                                           BeaconCallback callback,
                                           Optional<PlotContext> context) {
        // Drops any page stored for the external trigger type, so only contextual pages stored in
        // this pass remain.
        this.statusStore.removePageForTrigger(RegionType.EXTERNAL);

        BeaconFilter beaconFilter = this.state;
        // matchesAnyFilter gets a read-only view of the request's filter list.
        List filters = Collections.unmodifiableList(request.filters);
        TriggerType triggerType = request.triggerType;
        Map<String, String> tags = request.properties;
        RegionStateStore stateStore = beaconFilter.matchingStore;
        RegionType type = RegionType.EXTERNAL;
        // Dwelling ids are read once at the current time and reused for every EXIT check below.
        Set<String> dwelling = stateStore.getDwelling(new Date(), type);
        ArrayList<Region> regions = new ArrayList<Region>();
        HashSet<Region> enteredRegions = new HashSet<Region>();
        HashSet<Region> leftRegions = new HashSet<Region>();
        // Walks only the cached regions; after resetBeacons or before the first refresh the list
        // is empty, so only the monitor's dwell results can be offered.
        for (Region region : beaconFilter.externalRegions) {
            // Only ENTER and EXIT do anything; a region must match at least one filter, and any
            // other trigger type matches nothing.
            if (TriggerType.ENTER.equals(triggerType) && beaconFilter.matchesAnyFilter(region,
                filters)) {
                // Contextual-page regions are offered right away and skip the entered/left
                // bookkeeping.
                if (region.contextualPage) {
                    // The page is stored with this trigger's context for later display.
                    beaconFilter.statusStore.storePage(region, context);
                } else {
                    PlotUtil.addEntered(region, regions, enteredRegions, leftRegions);
                }
            } else if (TriggerType.EXIT.equals(triggerType) && beaconFilter.matchesAnyFilter(region,
                filters)) {
                // On EXIT, a filtered region is offered only if it fires on exit or is currently
                // dwelling.
                if (region.exitTrigger || dwelling.contains(region.getId())) {
                    regions.add(region);
                }
            }
        }

        // The dwell regions whose dwell time has passed are offered along with the exit matches.
        regions.addAll(
            beaconFilter.monitor.updateDwelling(leftRegions, RegionType.EXTERNAL));
        // When nothing was collected from either the loop or the dwell update, the run only logs
        // and sends nothing.
        if (!regions.isEmpty()) {
            List filteredRegions = PlotUtil.toList(regions);
            PlotUtil.logDebug(beaconFilter.context,
                context,
                "ExternalRegionMatching",
                "Offering %s external notifications", ((ArrayList) filteredRegions).size());

            // Request properties go only onto offered regions that match a filter; dwell-update
            // regions that match none keep their own triggerProperties.
            if (!tags.isEmpty()) {
                for (Region region : regions) {
                    if (beaconFilter.matchesAnyFilter(region, filters)) {
                        // Every tagged region shares the same map instance from the request.
                        region.triggerProperties = tags;
                    }
                }
            }

            // The list built by PlotUtil.toList is what gets sent; the count logged above comes
            // from that list.
            beaconFilter.monitor.sendMatches(filteredRegions, callback, context);
        } else {
            PlotUtil.logDebug(beaconFilter.context, context,
                "ExternalRegionMatching", "No external notifications match");
        }
    }

    @Override
    public void stopBeacons(BeaconCallback receiver) {
    }

    @Override
    public void startBeacons(BeaconCallback callback, Optional<PlotContext> context) {
    }

    @Override
    public void resetBeacons(BeaconCallback callback, Optional<PlotContext> context) {
        BeaconFilter beaconFilter = this.state;

        // `throw null` raises a NullPointerException when there is no filter state to reset.
        if (beaconFilter == null) {
            throw null;
        }

        // Assigns an immutable empty list instead of clearing in place; the next refresh assigns a
        // fresh list.
        beaconFilter.externalRegions = Collections.emptyList();
        this.lastCheckTime = Absent.INSTANCE;
    }

    @Override
    public void invalidateBeacons(BeaconCallback callback) {
    }

    @Override
    public void refreshBeacons(BeaconCallback callback, Optional<PlotContext> context) {

    }
}
