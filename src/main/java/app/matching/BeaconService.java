/*
 * Connects beacon lifecycle events to a beacon monitor and runs beacon matching when triggers
 * arrive. Stop, invalidate and reset calls end monitoring, and refresh and onUnavailable rebuild
 * the UUID set from settings and request updates for it. On an enter/exit trigger it opens a
 * trigger context and asks for the current location. The location callback loads eligible beacon
 * regions, sorts them into entered, dwelling and leaving, saves the new entered set, drops
 * suppressed regions and offers the rest as notifications. A performance trace records the query
 * time and offer count of each run.
 */
package app.matching;

import android.content.Context;

import plot.core.BeaconCallback;
import app.beacon.BeaconListener;
import app.database.NotificationStore;
import app.database.RegionStateStore;
import app.database.SettingsStore;
import app.datasync.TriggerContextStore;
import app.datasync.Marker;
import app.datasync.MatchRunner;
import app.datasync.StatusStore;
import app.geofence.monitor.GeofenceTrace;
import app.geofence.monitor.TriggerMarker;
import plot.location.LocationResultListener;
import plot.location.LocationObserver;
import plot.location.LocationRequester;
import plot.location.TriggerRegistry;
import app.logging.core.Preferences;
import app.plot.model.BeaconTrigger;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.plot.model.RegionType;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.util.Absent;
import app.util.Optional;
import app.util.EventTracker;

import util.text.StringUtil;

import com.google.firebase.perf.FirebasePerformance;

import app.util.PlotUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BeaconService implements BeaconListener, LocationObserver, TriggerMarker {
    public final Preferences settings;
    public final NotificationFilter beaconMatching;
    /**
     * When absent, both monitorBeacons and stopMonitoring return at once, so no other call reaches
     * the monitor.
     */
    public final Optional<TriggerRegistry> beaconMonitor;
    public final Marker contextStore;
    public final Context context;
    public final LocationRequester locationRequester;
    public final StatusStore statusStore;

    public BeaconService(Optional<TriggerRegistry> beaconMonitor, Preferences settings, NotificationFilter beaconMatching, LocationRequester locationRequester, Context context, Marker contextStore, StatusStore statusStore) {
        this.beaconMonitor = beaconMonitor;
        this.settings = settings;
        this.beaconMatching = beaconMatching;
        this.locationRequester = locationRequester;
        this.context = context;
        this.contextStore = contextStore;
        this.statusStore = statusStore;
    }

    /**
     * Starting does nothing here; monitoring begins only through refreshBeacons or onUnavailable.
     */
    @Override
    public void startBeacons(BeaconCallback callback, Optional<PlotContext> logContext) {
    }

    @Override
    public void stopBeacons(BeaconCallback callback) {
        this.stopMonitoring(callback);
    }

    @Override
    public void invalidateBeacons(BeaconCallback callback) {
        this.stopMonitoring(callback);
    }

    @Override
    public void onUnavailable(BeaconCallback callback, Optional<PlotContext> logContext) {
        ((TriggerContextStore) this.contextStore).closeContext(logContext);
        // Runs between closing and expiring the given context, so the monitoring step logs under a
        // context already closed but not yet expired.
        this.monitorBeacons(callback, logContext);
        ((TriggerContextStore) this.contextStore).expireContexts(logContext);
    }

    @Override
    public void resetBeacons(BeaconCallback callback, Optional<PlotContext> logContext) {
        this.stopMonitoring(callback);
    }

    @Override
    public void onAvailable(BeaconCallback callback, Optional<PlotContext> logContext) {
    }

    @Override
    public void refreshBeacons(BeaconCallback callback, Optional<PlotContext> logContext) {
        this.monitorBeacons(callback, logContext);
    }

    /**
     * Monitoring goes ahead only with a monitor present and both the service and
     * background-location settings on. An unset setting counts as on because of orElse(TRUE).
     */
    public final void monitorBeacons(final BeaconCallback callback, Optional<PlotContext> logContext) {
        if (this.beaconMonitor.isAbsent()) {
            return;
        }
        if (!((SettingsStore) this.settings).getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(Boolean.TRUE)) {
            PlotUtil.logDebug(this.context, Absent.INSTANCE, "BeaconService", "Not performing beacon monitoring. Because Vela is disabled.");
            return;
        }
        if (!((SettingsStore) this.settings).getBooleanSetting("PLOT_BACKGROUND_LOCATION_ENABLED").orElse(Boolean.TRUE)) {
            PlotUtil.logDebug(this.context, logContext, "BeaconService", "Not performing beacon monitoring. Background location is not enabled.");
            return;
        }
        Set<String> uuids = ((SettingsStore) this.settings).getBeaconUuids();
        // An empty UUID setting stops monitoring outright instead of requesting updates for
        // nothing.
        if (uuids.isEmpty()) {
            PlotUtil.logDebug(this.context, logContext, "BeaconService", "stop monitoring beacons");
            this.stopMonitoring(callback);
        } else {
            PlotUtil.logDebug(this.context, logContext, "BeaconService", "monitoring beacon UUIDs: %s", uuids);
            HashSet<UUID> uuidList = new HashSet<>(uuids.size());

            for (String uuid : uuids) {
                // Dashes are stripped wherever they sit, so dashed, undashed and oddly dashed
                // entries are all accepted when 32 hex digits remain.
                String hex = uuid.replace("-", "");
                int length = hex.length();
                // A malformed UUID, for example a 31-digit entry, is logged and skipped, so the
                // valid ones are still requested.
                if (length != 32 || !hex.matches("[0-9a-fA-F]+")) {
                    PlotUtil.logDebug(this.context, logContext, "BeaconService", "Ignoring invalid beacon UUID: %s", uuid);
                    continue;
                }

                // re-insert the dashes so the 32 hex digits parse as a UUID
                String timeLow = hex.substring(0, 8);
                String timeMid = hex.substring(8, 12);
                String timeHigh = hex.substring(12, 16);
                String clockSeq = hex.substring(16, 20);
                String node = hex.substring(20, 32);
                // The digits are split 8-4-4-4-12. For example, 00112233445566778899aabbccddeeff
                // becomes 00112233-4455-6677-8899-aabbccddeeff. Because the set holds parsed
                // UUIDs, entries differing only in dashes or letter case end up as one element.
                uuidList.add(UUID.fromString(StringUtil.join(timeLow, "-", timeMid, "-", timeHigh).append("-").append(clockSeq).append("-").append(node).toString()));
            }

            // If every entry was rejected, an empty set is still passed here, unlike the
            // empty-setting branch above, which stops monitoring.
            this.beaconMonitor.get().requestUpdates(uuidList, callback, logContext);
        }

    }

    /**
     * Runs beacon matching for one batch of entered and exited triggers. Matching happens only
     * inside the location callback, so nothing is matched until a location request answers.
     */
    public void handleBeaconTriggers(final Collection<BeaconTrigger> entered, final Collection<BeaconTrigger> exited, final BeaconCallback callback) {
        if (!((SettingsStore) this.settings).getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(Boolean.TRUE)) {
            PlotUtil.logDebug(this.context, Absent.INSTANCE, "BeaconService", "There was an external trigger but Vela is disabled.");
        } else {
            // Each trigger batch gets a fresh context, which tags every log line of the run.
            Optional triggerContext = ((TriggerContextStore) this.contextStore).createContext(TriggerSource.TRIGGER_BEACON, BeaconService.class);
            PlotUtil.logDebug(this.context, triggerContext, "BeaconService", "new beacon triggers. Entered: %s, Exited %s", entered.toString(), exited.toString());
            // With no location requester, no matching runs and the context is only expired.
            if (this.locationRequester != null) {
                // The callback must also be an EventLogger; the begin below is paired with the end
                // at the close of the location callback.
                final EventTracker.EventLogger tracker = (EventTracker.EventLogger) callback;
                final BeaconCallback trackedCallback = tracker;

                tracker.begin("BeaconService");
                ((TriggerContextStore) this.contextStore).closeContext(triggerContext);
                // The context is closed before this request and expired both right after the
                // request returns and again inside the listener.
                this.locationRequester.requestLocation(new LocationResultListener() {
                    @Override
                    public void onLocation(Optional<GeoPoint> location) {
                        if (location.isPresent()) {
                            // The stored beacon page is cleared only when a location was found,
                            // before new pages can be stored below.
                            BeaconService.this.statusStore.removePageForTrigger(RegionType.BEACON);
                            PlotUtil.logDebug(BeaconService.this.context, triggerContext, "BeaconService", "running beacon matches for location: %s", location.get().toString());
                            NotificationFilter matching = BeaconService.this.beaconMatching;
                            Collection enteredTriggers = entered;
                            Collection exitedTriggers = exited;
                            BeaconCallback matchCallback = trackedCallback;
                            GeoPoint currentLocation = location.get();
                            Optional matchContext = triggerContext;
                            PlotUtil.logDebug(matching.context, matchContext, "BeaconMatching", "Found %d beacons entered, %d exited", enteredTriggers.size(), exitedTriggers.size());
                            GeofenceTrace geofenceTrace = matching.trace;
                            // A missing trace ends the run with a NullPointerException from throw
                            // null; the same check precedes each trace use.
                            if (geofenceTrace == null) {
                                throw null;
                            }
                            // Trace failures are caught and dropped, so performance tracing never
                            // stops a match run.
                            try {
                                if (geofenceTrace.enabled) {
                                    (geofenceTrace.activeTrace = FirebasePerformance.getInstance().newTrace("beacon_match_run_trace")).start();
                                }
                            } catch (Exception e) {
                                e.getMessage();
                            }

                            ((MatchRunner) matching.marker).clearRun(RegionType.BEACON);
                            // Regions already entered and those with a pending leave request form
                            // the ID set handed to loadEligible, alongside the location and beacon
                            // type.
                            Set enteredRegionIDs = matching.regionStore.getEntered(RegionType.BEACON);
                            RegionStateStore stateStore = matching.regionStore;
                            Set leavingRegionIDs = stateStore.getLeaveRequests(RegionType.BEACON);
                            HashSet regionIDs = new HashSet();
                            regionIDs.addAll(enteredRegionIDs);
                            regionIDs.addAll(leavingRegionIDs);
                            PlotUtil.logDebug(matching.context, matchContext, "BeaconMatching", "Checking for beacon matches.");
                            long startTime = System.currentTimeMillis();
                            NotificationStore notificationStore = matching.store;
                            CommonMatchingService commonMatchingService = matching.matchingService;
                            if (commonMatchingService == null) {
                                throw null;
                            }
                            EventTracker.EventLogger matchTracker = (EventTracker.EventLogger) matchCallback;
                            matchTracker.begin("CommonMatchingService");
                            MatchResultCallback resultCallback = new MatchResultCallback(commonMatchingService, matchTracker);
                            List regions = notificationStore.loadEligible(currentLocation, 100, true, RegionType.BEACON, regionIDs, resultCallback);
                            long endTime = System.currentTimeMillis();
                            // Only the loadEligible call is timed; this elapsed span becomes the
                            // find_nearest_query_ms metric.
                            long findNearestQueryTimeMilliSeconds = endTime - startTime;
                            geofenceTrace = matching.trace;
                            if (geofenceTrace == null) {
                                throw null;
                            }
                            try {
                                if (geofenceTrace.enabled) {
                                    geofenceTrace.activeTrace.putMetric("find_nearest_query_ms", findNearestQueryTimeMilliSeconds);
                                }
                            } catch (Exception e) {
                                e.getMessage();
                            }

                            // additions collects regions to offer; matchedRegions and dwellRegions
                            // are filled by PlotUtil.addEntered; leavingRegions collects regions
                            // judged to be leaving.
                            HashSet additions = new HashSet();
                            HashSet matchedRegions = new HashSet();
                            HashSet dwellRegions = new HashSet();
                            HashSet leavingRegions = new HashSet();
                            Iterator iter = regions.iterator();

                            while (iter.hasNext()) {
                                Region region = (Region) iter.next();
                                boolean eventValid = false;
                                // The entered filter is tried first, so a region named in both
                                // entered and exited triggers counts as entered. Contextual-page
                                // regions are stored as a page rather than offered.
                                if (matching.matchesFilter(region, enteredTriggers)) {
                                    eventValid = true;
                                    if (region.contextualPage) {
                                        matching.status.storePage(region, matchContext);
                                    } else {
                                        PlotUtil.addEntered(region, additions, matchedRegions, dwellRegions);
                                    }
                                } else if (matching.matchesFilter(region, exitedTriggers)) {
                                    // Because && binds tighter than ||, a region with dwellTime >
                                    // 0 is leaving only if already entered, and one with dwellTime
                                    // 0 only if it has a leave request. For example, dwellTime 30
                                    // with its ID in the entered set is leaving, but dwellTime 0
                                    // with its ID only in the entered set is not.
                                    if (region.dwellTime > 0 && enteredRegionIDs.contains(region.getId()) || region.dwellTime == 0 && leavingRegionIDs.contains(region.getId())) {
                                        leavingRegions.add(region);
                                    }
                                } else if (enteredRegionIDs.contains(region.getId()) || leavingRegionIDs.contains(region.getId())) {
                                    leavingRegions.add(region);
                                }

                                // isLeaving depends only on dwellTime == 0, not on the
                                // classification above, and evaluateMatch is called for every
                                // loaded region.
                                boolean isLeaving = region.dwellTime == 0;
                                ((MatchRunner) matching.marker).evaluateMatch(region, eventValid, isLeaving, true, currentLocation, RegionType.BEACON);
                            }

                            // Starts from the stored entered IDs and removes each one matched now.
                            // What remains are regions entered earlier but not matched in this
                            // run.
                            HashSet leaves = new HashSet(matching.regionStore.getEntered(RegionType.BEACON));
                            Set enteredIDs = new HashSet();
                            Region dwell;
                            Iterator leaveIterator;
                            Iterator regionIterator = matchedRegions.iterator();

                            while (regionIterator.hasNext()) {
                                dwell = (Region) regionIterator.next();
                                leaves.remove(dwell.getId());
                                enteredIDs.add(dwell.getId());
                            }

                            ArrayList leftDwellRegions = new ArrayList();
                            leaveIterator = leaves.iterator();

                            // A region is added as a dwell leave only when its ID is still left
                            // over, it sits in leavingRegions, and its dwellTime > 0. For example,
                            // a region entered last run, not matched now and exited with dwellTime
                            // 60 is offered here.
                            while (leaveIterator.hasNext()) {
                                String leaveId = (String) leaveIterator.next();
                                regionIterator = leavingRegions.iterator();

                                while (regionIterator.hasNext()) {
                                    dwell = (Region) regionIterator.next();
                                    if (dwell.getId().equals(leaveId) && dwell.dwellTime > 0) {
                                        leftDwellRegions.add(dwell);
                                    }
                                }
                            }

                            // Overwrites the stored entered set with only this run's matches, so
                            // regions not matched now drop out of it.
                            matching.regionStore.saveEntered(enteredIDs, RegionType.BEACON);
                            additions.addAll(leftDwellRegions);
                            // Offers combine newly entered regions, dwell regions just left, and
                            // whatever updateDwelling returns for the dwelling set.
                            additions.addAll(matching.matchingService.updateDwelling(dwellRegions, RegionType.BEACON));
                            // Regions returned by findSuppressed are removed from the offer set.
                            additions.removeAll(matching.regionStore.findSuppressed((Collection) additions, RegionType.BEACON));
                            // With offers, the matches are sent; with none, a zero metric is
                            // recorded and the run is completed at once.
                            if (!additions.isEmpty()) {
                                List offered = PlotUtil.toList(additions);
                                PlotUtil.logDebug(matching.context, matchContext, "BeaconMatching", "Offering %s beacon notifications", offered.size());
                                geofenceTrace = matching.trace;
                                int size = offered.size();
                                if (geofenceTrace == null) {
                                    throw null;
                                }
                                try {
                                    if (geofenceTrace.enabled) {
                                        geofenceTrace.activeTrace.putMetric("notifications_offered_per_matchrun", size);
                                    }
                                } catch (Exception e) {
                                    e.getMessage();
                                }

                                matching.matchingService.sendMatches(offered, matchTracker, matchContext);
                            } else {
                                geofenceTrace = matching.trace;
                                if (geofenceTrace == null) {
                                    throw null;
                                }
                                try {
                                    if (geofenceTrace.enabled) {
                                        geofenceTrace.activeTrace.putMetric("notifications_offered_per_matchrun", 0);
                                    }
                                } catch (Exception e) {
                                    e.getMessage();
                                }

                                ((MatchRunner) matching.marker).completeRun(RegionType.BEACON);
                            }

                            // The trace is stopped after either branch, so each started trace is
                            // closed once per run.
                            geofenceTrace = matching.trace;
                            if (geofenceTrace == null) {
                                throw null;
                            }
                            try {
                                if (geofenceTrace.enabled) {
                                    geofenceTrace.activeTrace.stop();
                                }
                            } catch (Exception e) {
                                e.getMessage();
                            }

                            PlotUtil.logMatchLocation(location, BeaconService.this.context, trackedCallback);
                        } else {
                            // Without a location, no matching runs and the stored beacon page is
                            // left as it was.
                            PlotUtil.logDebug(BeaconService.this.context, triggerContext, "BeaconService", "skipping beacon match because could not find your location");
                        }

                        // Runs whether or not a location arrived, closing the begin made before
                        // the location request.
                        trackedCallback.end("BeaconService");
                        ((TriggerContextStore) BeaconService.this.contextStore).expireContexts(triggerContext);
                    }
                }, triggerContext);
            }

            ((TriggerContextStore) this.contextStore).expireContexts(triggerContext);
        }
    }

    /**
     * Asks the monitor to handle the request for this callback; called from stop, invalidate,
     * reset and the empty-UUID case.
     */
    public final void stopMonitoring(BeaconCallback callback) {
        if (this.beaconMonitor.isAbsent()) {
            return;
        }
        PlotUtil.logDebug(this.context, Absent.INSTANCE, "BeaconService", "stopping beacons monitoring");
        this.beaconMonitor.get().handleRequest(callback);
    }
}
