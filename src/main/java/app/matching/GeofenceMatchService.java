/*
 * Decides when a geofence match may run and carries it out. Triggers from jobs, monitored
 * geofences, SLC updates, transitions, pushes and forced starts each start a trace and, guarded by
 * the shared matchRunning flag, either call doMatchDelayed at once or queue a MatchRunnable on the
 * task executor. doMatchDelayed checks the enabled settings and the minimum interval, stamps the
 * match time, requests a location, records it, and passes it to performDataUpdate, which asks the
 * SyncCoordinator to sync events or update notifications. runMatchPass compares a location with
 * stored geofences, updates entered and dwelling state, offers notifications and gives the regions
 * to monitor to the dispatcher. resetBeacons wipes stored account data and then queues a forced
 * match; a broadcast action reports the current status string.
 */
package app.matching;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import plot.core.BeaconCallback;
import plot.core.TaskRunner;
import plot.core.ReceiverRegistry;
import app.database.CooldownRepository;
import app.database.LocationHistory;
import app.database.NotificationStore;
import app.database.NotificationsOpenedStore;
import app.database.RegionStateStore;
import app.database.SettingsStore;
import app.database.SqlEventStore;
import app.datasync.CallbackContract;
import app.datasync.ClearAccountHandler;
import app.datasync.TriggerContextStore;
import app.datasync.TaskExecutor;
import app.datasync.SyncCoordinator;
import app.datasync.Marker;
import app.datasync.MatchRunner;
import app.datasync.NotificationsLoadedListener;
import app.datasync.OkStatus;
import app.datasync.OldEventTrigger;
import app.datasync.LoggingClearListener;
import app.datasync.StatusStore;
import app.datasync.QueuedTask;
import app.datasync.TriggerDependencies;
import app.datasync.TriggerMarker;
import app.datasync.UpdateTrigger;
import app.beacon.BeaconListener;
import plot.location.RegionMonitor;
import plot.location.LocationEvent;
import plot.location.LocationResultListener;
import plot.location.LocationMarker;
import plot.location.LocationObserver;
import plot.location.LocationRequester;
import plot.location.PushHandler;
import plot.location.LocationSource;
import plot.location.ObserverToken;
import plot.location.PushReceiver;
import plot.location.SlcTrigger;
import app.geofence.monitor.GeofenceTrace;
import app.geofence.monitor.TransitionHandler;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.plot.model.RegionType;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.push.PushPayload;
import app.push.Row;
import app.logging.core.EventStore;
import app.logging.core.Preferences;
import app.system.DeviceIdProvider;
import app.system.NotificationIntentFactory;
import app.system.UtcClock;
import app.util.Absent;
import app.util.FeatureGate;
import app.util.EventTracker;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.Present;

import app.util.PlotUtil;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Matches the current location against active geofences
 * and offers notifications for matched geofences
 */
public class GeofenceMatchService
        implements BeaconListener,
                   LocationObserver,
                   LocationEvent,
                   PushReceiver,
                   ObserverToken,
                   LocationMarker,
                   ReceiverRegistry {

    private static String TAG = "GeofenceMatchService";

    /**
     * Stored in status when performDataUpdate gets no location, so a later get_status broadcast
     * reports this value.
     */
    private static final String STATUS_LOCATION_FAILED = "LOCATION_UPDATE_FAILED";

    public final PermissionChecker permissionChecker;
    public final RegionMonitor dispatcher;
    public final EventStore eventStore;
    public final SyncCoordinator syncCoordinator;
    public final GeofenceMatcher matcher;
    public final LocationRequester locationRequester;
    public final UtcClock clock;
    public final RegionStateStore regionStore;
    public final TriggerDependencies dwellingStore;
    public final Context context;
    public final TaskRunner handler;
    public final LocationSource locationSource;
    public final LocationHistory locationHistory;
    public final Preferences preferences;
    public final Optional<PushHandler> keyStore;
    public final DeviceIdProvider deviceIdProvider;
    public final SlcTrigger slcRegistrar;
    /**
     * Shortest gap in ms between two runs that do not skip the timestamp check; the
     * PLOT_EMULATOR_TESTING setting replaces it with 1000.
     */
    public final int minMatchIntervalMs;
    /**
     * Used as the delay in ms before a queued MatchRunnable executes, both in startBeacons and in
     * scheduleMatch.
     */
    public final int matchTimeoutMs;
    public final GeofenceTrace metrics;
    public final TriggerMarker marker;
    public final Marker contextStore;
    public final TransitionHandler transitionHandler;
    public final StatusStore statusStore;

    /**
     * Each trigger sets this to true before it starts a run, and in this class only finishMatchRun
     * sets it back to false; while it is true, new triggers return without scheduling anything.
     */
    public boolean matchRunning = false;

    public BeaconService beaconService;
    /**
     * Holds the status string sent back for the get_status action.
     */
    public final OkStatus status = new OkStatus();

    public GeofenceMatchService(GeofenceMatcher matcher,
            RegionMonitor dispatcher, LocationRequester locationRequester,
            LocationSource locationSource, RegionStateStore regionStateStore,
            TriggerDependencies dwellingStore, SyncCoordinator syncCoordinator, Preferences preferences,
            UtcClock clock, EventStore eventStore, LocationHistory locationHistory,
            Optional<PushHandler> keyStore, DeviceIdProvider deviceIdProvider, SlcTrigger slcTrigger,
            PermissionChecker permissionChecker, TaskRunner handler, Context context,
            int minMatchIntervalMs, int matchTimeoutMs, GeofenceTrace metrics,
            MatchRunner matchRunner, Marker contextStore, TransitionHandler transitionHandler,
            StatusStore statusStore) {
        this.matcher = matcher;
        this.dispatcher = dispatcher;
        this.locationRequester = locationRequester;
        this.locationSource = locationSource;
        this.regionStore = regionStateStore;
        this.dwellingStore = dwellingStore;
        this.syncCoordinator = syncCoordinator;
        this.preferences = preferences;
        this.clock = clock;
        this.eventStore = eventStore;
        this.locationHistory = locationHistory;
        this.keyStore = keyStore;
        this.deviceIdProvider = deviceIdProvider;
        this.slcRegistrar = slcTrigger;
        this.permissionChecker = permissionChecker;
        this.handler = handler;
        this.context = context;
        this.minMatchIntervalMs = minMatchIntervalMs;
        this.matchTimeoutMs = matchTimeoutMs;
        this.metrics = metrics;
        // The MatchRunner is kept as a TriggerMarker and is cast back wherever its location,
        // permission and run flags are set.
        this.marker = matchRunner;
        this.contextStore = contextStore;
        this.transitionHandler = transitionHandler;
        this.statusStore = statusStore;
    }

    @Override
    public void invalidateBeacons(BeaconCallback beacon) {
        dispatcher.onFailure(beacon);
    }

    @Override
    public void stopBeacons(BeaconCallback beacon) {
        dispatcher.onFailure(beacon);
        // Starts the location source. onAvailable and startBeacons stop it instead.
        locationSource.start();

        slcRegistrar.handleRequest(beacon);

        // The raw cast passes Absent as an Optional of whatever type unregister expects.
        transitionHandler.unregister(beacon, Absent.INSTANCE);
    }

    @Override
    public void onUnavailable(BeaconCallback beacon, Optional<PlotContext> traceContext) {
        // Each trigger starts a fresh match trace and tags it with its kind before it decides
        // whether a run may begin, so a trace starts even when the trigger is then ignored.
        metrics.startMatchTrace();
        metrics.setTrigger(GeofenceTrace.TraceTrigger.JOB);

        ((TriggerContextStore) contextStore).closeContext(traceContext);
        // One run at a time: the flag is set before doMatchDelayed, and any later trigger that
        // arrives before finishMatchRun is dropped rather than queued.
        if (!matchRunning) {
            matchRunning = true;
            doMatchDelayed(false, false, TriggerSource.TRIGGER_JOB, beacon, Listener.NONE,
                    traceContext);
        }
        ((TriggerContextStore) contextStore).expireContexts(traceContext);
    }

    @Override
    public void onAvailable(BeaconCallback beacon, Optional<PlotContext> traceContext) {
        // Stops the location source and registers the SLC again, subject to the background
        // location setting.
        locationSource.stop();
        registerSlcIfEnabled(beacon, traceContext);
    }

    @Override
    public void resetBeacons(final BeaconCallback beacon, Optional<PlotContext> traceContext) {
        // Runs once the clear-account sync reports back, whatever its success flag, and queues a
        // forced match through startBeacons 1000 ms later.
        CallbackContract.ResultCallback clearCallback = new CallbackContract.ResultCallback() {
            @Override
            public void onResult(boolean success, final Optional<PlotContext> resultContext) {
                // The logger section opens here and closes in the queued task's finally block, so
                // it is closed even if startBeacons throws.
                beacon.begin("GeofenceMatchService_plotClearAccount");
                TaskRunner executor = GeofenceMatchService.this.handler;
                QueuedTask task = new QueuedTask() {
                    @Override
                    public void execute() {
                        try {
                            GeofenceMatchService.this.startBeacons(beacon, resultContext);
                        } finally {
                            beacon.end("GeofenceMatchService_plotClearAccount");
                        }
                    }
                };
                ((TaskExecutor) executor).enqueueDelayed(task, 1000);
            }
        };

        SyncCoordinator sender = syncCoordinator;
        // The same callback object acts as the event logger that wraps the clear callback, so the
        // clear-account section can be ended when the sync finishes.
        EventTracker.EventLogger logger = (EventTracker.EventLogger) beacon;
        logger.begin("BasicNotificationService_clearAccount");
        sender.requestSync(new LoggingClearListener(clearCallback, logger), "sendEvents",
                new ClearAccountHandler(sender, traceContext, TriggerSource.TRIGGER_ACTION), traceContext);
        ((SqlEventStore) sender.eventStore).dbHelper.getDatabase().delete("events", "1", null);

        // The device id, app name and app version keys are removed from the device id provider's
        // storage here and again from the matching service's preference source below, because the
        // two may be different stores.
        SettingsStore accountSettings = (SettingsStore) this.deviceIdProvider.storage;
        accountSettings.removeSetting("PLOT_DEVICE_ID");
        accountSettings.removeSetting("PLOT_APP_NAME");
        accountSettings.removeSetting("PLOT_APP_VERSION");

        CommonMatchingService notificationHandler = this.matcher.matchingService;
        SQLiteDatabase openedDatabase =
                ((NotificationsOpenedStore) notificationHandler.openedNotificationsRepository).database.getDatabase();
        // Any failure while deleting opened-notification records is caught and dropped, so the
        // remaining reset steps still run. The cooldown delete below works the same way.
        try {
            openedDatabase.delete("notifications_opened", null, null);
        } catch (Exception e) {
            e.getMessage();
        }
        ((NotificationIntentFactory) notificationHandler.notificationPoster).notificationManager.cancelAll();
        SQLiteDatabase cooldownDatabase =
                ((CooldownRepository) notificationHandler.cooldownRepository).database.getDatabase();
        try {
            cooldownDatabase.delete("cooldown", null, null);
        } catch (Exception e) {
            e.getMessage();
        }
        SettingsStore handlerSettings = (SettingsStore) notificationHandler.preferenceSource;
        handlerSettings.removeSetting("PLOT_DEVICE_ID");
        handlerSettings.removeSetting("PLOT_APP_NAME");
        handlerSettings.removeSetting("PLOT_APP_VERSION");

        // Tells the dispatcher about the failure with the same logger, as invalidateBeacons does.
        dispatcher.onFailure(logger);

        // Removing PLOT_LAST_MATCH_TIMESTAMP means the interval check in doMatchDelayed finds no
        // earlier match. The failure count is set back to 0 rather than removed, and the whole
        // properties table is emptied.
        SettingsStore settings = (SettingsStore) preferences;
        settings.removeSetting("PLOT_LOCATION_TIMESTAMP");
        settings.removeSetting("PLOT_LAST_MATCH_TIMESTAMP");
        settings.database.getDatabase().delete("properties", null, null);
        settings.removeSetting("PLOT_NOTIFICATIONS_TIMESTAMP");
        settings.removeSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
        settings.putIntSetting("PLOT_NOTIFICATION_FAILURE_COUNT", 0);
    }

    // Monitored geofence callback
    public void onGeofenceTrigger(BeaconCallback beacon, Optional
            traceContext) {
        // Uses the same guarded pattern as the job trigger but without touching the trace context
        // store, and still keeps the minimum interval check.
        metrics.startMatchTrace();
        metrics.setTrigger(GeofenceTrace.TraceTrigger.MONITORED_GEOFENCE);
        if (!matchRunning) {
            matchRunning = true;
            doMatchDelayed(false, false, TriggerSource.TRIGGER_GEOFENCE,
                    beacon, Listener.NONE, traceContext);
        }
    }

    // SLC Update callback
    public void onSlcTrigger(BeaconCallback beacon, Optional traceContext) {
        // SLC updates start a normal run that still honours the minimum match interval.
        metrics.startMatchTrace();
        metrics.setTrigger(GeofenceTrace.TraceTrigger.SLC);
        if (!matchRunning) {
            matchRunning = true;
            doMatchDelayed(false, false, TriggerSource.TRIGGER_SLC, beacon,
                    Listener.NONE, traceContext);
        }
    }

    // Transition update callback
    public void onTransitionTrigger(BeaconCallback beacon,
            Optional<PlotContext> traceContext) {
        ((TriggerContextStore) contextStore).closeContext(traceContext);
        metrics.startMatchTrace();
        metrics.setTrigger(GeofenceTrace.TraceTrigger.SLC);
        // Closes the context before the guarded start and expires it afterwards, the same as
        // onUnavailable and refreshBeacons.
        if (!matchRunning) {
            matchRunning = true;
            doMatchDelayed(false, false, TriggerSource.TRIGGER_TRANSITION, beacon,
                    Listener.NONE, traceContext);
        }
        ((TriggerContextStore) contextStore).expireContexts(traceContext);
    }

    /**
     * Registers the SLC with the configured distance trigger when background location
     * is enabled.
     */
    public final void registerSlcIfEnabled(final BeaconCallback beacon,
            final Optional<PlotContext> traceContext) {
        // Falls back to 100000 when no distance is stored. A missing background setting counts as
        // enabled, so only an explicit false skips registration.
        int distance = ((SettingsStore) preferences).getIntSetting(
                "PLOT_NOTIFICATIONS_DISTANCE_TRIGGER")
                .orElse(100000);
        if (((SettingsStore) preferences)
                .getBooleanSetting("PLOT_BACKGROUND_LOCATION_ENABLED")
                .orElse(Boolean.TRUE)) {
            slcRegistrar.handleEvent(distance, beacon);
        } else {
            PlotUtil.logDebug(context, traceContext, TAG,
                    "Not registering slc. Background location is not enabled.");
        }
    }

    /**
     * Schedules a delayed forced match run, skipping the timestamp check, if there is
     * no current match running.
     */
    @Override
    public void startBeacons(BeaconCallback beacon, Optional<PlotContext> traceContext) {
        // Forced run: it passes skipTimestampCheck as true, so the interval check is skipped, and
        // it always goes through the queue with the matchTimeoutMs delay.
        metrics.startMatchTrace();
        metrics.setTrigger(GeofenceTrace.TraceTrigger.FORCED);

        // Stops the location source before the forced run, as onAvailable does.
        locationSource.stop();
        if (!matchRunning) {
            matchRunning = true;
            EventTracker.EventLogger logger = (EventTracker.EventLogger) beacon;
            // This section is opened here and left open for MatchRunnable, whose finally block
            // ends the logger and expires the trace context.
            logger.begin("GeofenceMatchService_doMatchRun");
            ((TriggerContextStore) contextStore).closeContext(traceContext);
            ((TaskExecutor) handler).enqueueDelayed(new MatchRunnable(
                    this,
                    true,
                    false,
                    TriggerSource.TRIGGER_ACTION,
                    logger,
                    Listener.NONE,
                    traceContext),
                    matchTimeoutMs);
        }
    }

    /**
     * Callback from the location refresh job.
     */
    @Override
    public void refreshBeacons(BeaconCallback beacon, Optional<PlotContext> traceContext) {
        // Only job refreshes pass ignoreRecentLocations as true; performDataUpdate forwards that
        // value as bypassDeviceCache to the UpdateTrigger.
        metrics.startMatchTrace();
        metrics.setTrigger(GeofenceTrace.TraceTrigger.JOB);

        // Now start location match flow.

        ((TriggerContextStore) contextStore).closeContext(traceContext);
        if (!matchRunning) {
            matchRunning = true;
            doMatchDelayed(false, true, TriggerSource.TRIGGER_JOB, beacon, Listener.NONE,
                    traceContext);
        }
        ((TriggerContextStore) contextStore).expireContexts(traceContext);
    }

    /**
     * Performs geofence matching for the given location and passes the nearby regions and
     * the regions to monitor to the dispatcher.
     */
    public static void runMatchPass(final GeofenceMatchService service,
            Optional<GeoPoint> location,
            final BeaconCallback logger,
            final Optional<PlotContext> traceContext) {
        // remoteMatches ends up holding the nearby regions and localMatches the regions to
        // monitor. Both are Absent when there is no location, and the dispatcher is still called
        // with them.
        Optional remoteMatches;
        Optional localMatches;

        if (location.isAbsent()) {
            // We have no location, do not perform matching.
            remoteMatches = Absent.INSTANCE;
            // The permission flag records whether the permission is missing, and the
            // location-failed flag is always set to true here; both are cleared on success.
            boolean permissionMissing =
                    !((FeatureGate) service.permissionChecker).hasLocationPermission();
            ((MatchRunner) service.marker).setLocationFailed(true);
            ((MatchRunner) service.marker).setPermissionFailed(permissionMissing);
            // Both outputs share the same Absent instance.
            localMatches = remoteMatches;
        } else {
            // With a location, the stored geofence page is removed and both failure flags on the
            // MatchRunner are cleared before matching starts.
            service.statusStore.removePageForTrigger(RegionType.GEOFENCE);
            ((MatchRunner) service.marker).setLocationFailed(false);
            ((MatchRunner) service.marker).setPermissionFailed(false);
            GeoPoint geoPoint = location.get();

            GeofenceMatcher matcher = service.matcher;
            PlotUtil.logDebug(matcher.context, traceContext, "GeofenceMatching",
                    "Checking for geofence matches.");
            ((MatchRunner) matcher.marker).clearRun(RegionType.GEOFENCE);
            ((MatchRunner) matcher.marker).recentLocations.push(geoPoint);
            // Entered and dwelling ids are read before any change. Their union is passed as the
            // known set to the first query, which is called with 100 in the same position where
            // the monitoring query later passes maxMonitored.
            Set<String> monitoredIds = matcher.regionStore.getEntered(RegionType.GEOFENCE);
            RegionStateStore matcherStates = matcher.regionStore;
            Set<String> dwellingIds = matcherStates.getDwelling(
                    null, RegionType.GEOFENCE);
            // Wall-clock time around the query gives the find_nearest_query_ms metric.
            long startTime = System.currentTimeMillis();
            AbstractCollection<String> knownIds = new HashSet<>();
            knownIds.addAll(monitoredIds);
            knownIds.addAll(dwellingIds);
            NotificationStore repository = (NotificationStore) matcher.geofenceStore;
            CommonMatchingService notificationHandler = matcher.matchingService;
            EventTracker.EventLogger eventLogger = (EventTracker.EventLogger) logger;
            eventLogger.begin("CommonMatchingService");
            MatchResultCallback matchingListener =
                    new MatchResultCallback(notificationHandler, eventLogger);
            List<Region> nearest = repository.loadEligible(geoPoint, 100, true,
                    RegionType.GEOFENCE, knownIds, matchingListener);
            GeofenceTrace matchTrace = matcher.trace;
            long queryTime = System.currentTimeMillis() - startTime;
            // Metric calls are wrapped so that a tracing failure never stops the match pass; the
            // same pattern repeats for each metric and for stopping the trace.
            try {
                if (matchTrace.enabled) {
                    matchTrace.activeTrace.putMetric("find_nearest_query_ms", queryTime);
                }
            } catch (Exception e) {
                e.getMessage();
            }

            // toOffer gathers the regions to notify now. entered collects the ids that become the
            // new inside set, and awaiting is handed to updateDwelling; addEntered decides which
            // sets a triggered region goes into.
            HashSet toOffer = new HashSet<>();
            HashSet<Region> entered = new HashSet<>();
            HashSet<Region> awaiting = new HashSet<>();
            for (Region region : nearest) {
                boolean monitored = monitoredIds.contains(region.getId());
                // A region that was already entered or dwelling is passed to isWithinRange with
                // its fourth argument true, so earlier state can change the range test.
                boolean dwelling = dwellingIds.contains(region.getId());
                // The accuracy check result is passed to isWithinRange as inside and is also
                // recorded by evaluateMatch below.
                boolean inside = matcher.isAccurateEnough(geoPoint, region);
                boolean triggered = matcher.isWithinRange(region, geoPoint, monitored || dwelling,
                        inside, traceContext);
                if (triggered) {
                    // Contextual pages are stored through the status store instead of being
                    // offered as notifications.
                    if (region.contextualPage) {
                        matcher.status.storePage(region, traceContext);
                    } else {
                        PlotUtil.addEntered(region, toOffer, entered, awaiting);
                    }
                }
                ((MatchRunner) matcher.marker).evaluateMatch(region, triggered, !region.exitTrigger,
                        inside, geoPoint, RegionType.GEOFENCE);
            }

            // Regions that were inside before and have not been entered again are exit candidates
            HashSet previouslyInside =
                    new HashSet<>(matcher.regionStore.getEntered(RegionType.GEOFENCE));
            // Worked case: previously inside {A,B}, this pass entered {A}. Then previouslyInside
            // is {B} and nowInside is {A}. If B is among nearest, has exitTrigger and is still in
            // range, it stays inside; if it is out of range, it is offered as an exit. If B is
            // missing from nearest or has no exitTrigger, it just drops out of the inside set.
            HashSet<String> nowInside = new HashSet<>();
            for (Region region : entered) {
                previouslyInside.remove(region.getId());
                nowInside.add(region.getId());
            }
            ArrayList exited = new ArrayList<>();
            for (String id : (HashSet<String>) previouslyInside) {
                for (Region region : nearest) {
                    if (region.getId().equals(id) && region.exitTrigger) {
                        if (matcher.isWithinRange(region, geoPoint, true,
                                matcher.isAccurateEnough(geoPoint, region), traceContext)) {
                            nowInside.add(id);
                        } else {
                            exited.add(region);
                        }
                    }
                }
            }
            // Persists the new inside set. The monitoring phase below reads it back, so regions
            // entered this pass are monitored as already entered.
            matcher.regionStore.saveEntered(nowInside, RegionType.GEOFENCE);
            // Exit regions and the result of updateDwelling are offered together, and regions the
            // store reports as suppressed are removed last, so suppression applies to every kind
            // of offer.
            toOffer.addAll(exited);
            toOffer.addAll(matcher.matchingService.updateDwelling(awaiting, RegionType.GEOFENCE));
            toOffer.removeAll(matcher.regionStore.findSuppressed((Collection) toOffer,
                    RegionType.GEOFENCE));
            // Only the empty path calls completeRun here; the non-empty path passes the list to
            // sendMatches along with the logger and trace context.
            if (!toOffer.isEmpty()) {
                List<Region> offered = PlotUtil.toList(PlotUtil.checkNotNull(toOffer));
                GeofenceTrace offerTrace = matcher.trace;
                int size = offered.size();
                try {
                    if (offerTrace.enabled) {
                        offerTrace.activeTrace.putMetric("notifications_offered_per_matchrun", size);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                matcher.matchingService.sendMatches(offered, eventLogger, traceContext);
            } else {
                GeofenceTrace offerTrace = matcher.trace;
                try {
                    if (offerTrace.enabled) {
                        offerTrace.activeTrace.putMetric("notifications_offered_per_matchrun", 0);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                ((MatchRunner) matcher.marker).completeRun(RegionType.GEOFENCE);
            }
            // The match trace stops after offering, before the monitoring query runs.
            GeofenceTrace finishTrace = matcher.trace;
            try {
                if (finishTrace.enabled) {
                    finishTrace.activeTrace.stop();
                }
            } catch (Exception e) {
                e.getMessage();
            }

            // Re-read after saveEntered, so it includes regions entered during this pass. Entered
            // and dwelling ids are both passed as excluded ids to the monitoring query.
            Set<String> monitored = service.regionStore.getEntered(RegionType.GEOFENCE);
            AbstractCollection<String> excludedIds = new HashSet<>();
            excludedIds.addAll(monitored);
            RegionStateStore serviceStates = service.regionStore;
            excludedIds.addAll(serviceStates.getDwelling(null,
                    RegionType.GEOFENCE));
            GeofenceMatcher loader = service.matcher;
            // Falls back to 100 regions when the setting is missing.
            int maxMonitored = ((SettingsStore) loader.settings)
                    .getIntSetting("PLOT_MAX_GEOFENCES_MONITORED").orElse(100);
            NotificationStore loaderRepository = (NotificationStore) loader.geofenceStore;
            Context loaderContext = loader.context;
            eventLogger.begin("NotificationsLoaded");
            NotificationsLoadedListener loadedListener =
                    new NotificationsLoadedListener(loaderContext, eventLogger);
            List<Region> closest = loaderRepository.loadEligible(geoPoint,
                    maxMonitored, false, RegionType.GEOFENCE, excludedIds, loadedListener);
            ArrayList nearby = new ArrayList<>();
            ArrayList toMonitor = new ArrayList<>();
            // Entered regions are monitored as they are. Exit-trigger regions that have a match
            // range are monitored with a wider radius, and every other region is reported as
            // nearby.
            for (Region region : closest) {
                if (monitored.contains(region.getId())) {
                    toMonitor.add(region);
                    continue;
                }
                if (region.exitTrigger && region.matchRange.isPresent()) {
                    if (region.matchRange.isPresent()) {
                        // Monitor exit regions with an enlarged radius
                        int radius = region.matchRange.get();
                        // The margin is a tenth of the radius, clamped to the range 50 to 250. For
                        // radius 200 the margin is 50, giving 250. For 1000 it is 100, giving
                        // 1100. For 5000 it is 250, giving 5250.
                        int enlargedRadius = Math.max(50,
                                Math.min(region.matchRange.get() / 10, 250)) + radius;
                        toMonitor.add(region.withMatchRange(new Present<>(enlargedRadius)));
                        continue;
                    }
                    toMonitor.add(region);
                    continue;
                }
                nearby.add(region);
            }

            TriggerDependencies dwellingDependencies = service.dwellingStore;
            // Reads the earliest dwelling expiry, which is stored in seconds and converted to ms,
            // so the dwelling scheduler can wake when it is due.
            Cursor cursor = dwellingDependencies.storage.dbHelper.getDatabase()
                    .query("notification_dwelling", new String[]{"MIN(expires)"}, null, null,
                            null, null, null);
            Optional nextExpiry;
            try {
                if (cursor.moveToFirst()) {
                    nextExpiry = new Present<>(cursor.getLong(0) * 1000L);
                } else {
                    nextExpiry = Absent.INSTANCE;
                }
            } finally {
                cursor.close();
            }
            if (!nextExpiry.isAbsent()) {
                long time = new Date().getTime();
                // Rounds up to whole seconds. An expiry 90500 ms ahead gives 91. An expiry already
                // past gives zero or less and schedules nothing.
                long delaySeconds = (long) Math.ceil(((Long) nextExpiry.get() - time) / 1000.0F);
                if (delaySeconds > 0L) {
                    dwellingDependencies.scheduler.setInterval(delaySeconds);
                }
            }

            remoteMatches = new Present<>(nearby);
            localMatches = new Present<>(toMonitor);
        }

        // Called on both paths, so the dispatcher also learns when no location was obtained.
        service.dispatcher.onLocationsReady(location, remoteMatches, localMatches, logger);

        // Registration is updated after every pass, with or without a location.
        service.transitionHandler.updateRegistration(logger, traceContext);
    }

    /**
     * Finishes a match run: stores the match time on success, clears the running flag
     * and calls the listener.
     */
    public final void finishMatchRun(Boolean success, Listener listener, BeaconCallback logger) {
        // A null success throws on unboxing. doMatchDelayed has already stamped the time before
        // requesting a location, so this stamps it again with the finish time.
        if (success) {
            ((SettingsStore) preferences).putLongSetting("PLOT_LAST_MATCH_TIMESTAMP",
                    clock.utcNow().getTimeInMillis());
        }

        // The flag is cleared before the listener runs, so a listener can start the next run
        // straight away.
        matchRunning = false;
        listener.onFinished(logger);
    }

    /**
     * Updates data with the API: sync pending events, update public key
     * and update notifications if needed.
     */
    public static void performDataUpdate(final GeofenceMatchService service,
            final Optional<GeoPoint> previousLocation,
            final boolean bypassDeviceCache,
            final TriggerSource type,
            final BeaconCallback logger,
            final Listener listener,
            final Optional<PlotContext> traceContext) {
        // Update public key
        if (!service.keyStore.isAbsent()) {
            // The key is refreshed only when a push handler exists and a public key is stored.
            Optional<String> keyResult = ((SettingsStore) service.preferences).getStringSetting(
                    "PLOT_PUBLIC_KEY");
            if (!keyResult.isAbsent()) {
                service.keyStore.get().refreshToken(keyResult.get());
            }
        }

        EventTracker.EventLogger eventLogger = (EventTracker.EventLogger) logger;
        eventLogger.begin("GeofenceMatchService_performDataUpdate");
        ((TriggerContextStore) service.contextStore).closeContext(traceContext);
        // Without a location, the status is set to the failure value and only events are synced.
        // With a location, the notification update carries the point and the bypassDeviceCache
        // flag. Both tasks get the same service, location, logger and listener.
        if (previousLocation.isAbsent()) {
            // We have no previous location, attempt to sync events but do not update notifs
            service.status.status = STATUS_LOCATION_FAILED;
            SyncCoordinator sender = service.syncCoordinator;
            sender.requestSync(
                    new GeofenceMatchTask(service, previousLocation, eventLogger, listener),
                    "sendEventsIfNeeded", new OldEventTrigger(sender, type, traceContext),
                    traceContext);
        } else {
            GeoPoint geoPoint = previousLocation.get();
            SyncCoordinator sender = service.syncCoordinator;
            sender.requestSync(new GeofenceUpdateTask(service, previousLocation, eventLogger,
                        listener), "updateNotificationsIfNeeded",
                    new UpdateTrigger(sender, type, traceContext, geoPoint, bypassDeviceCache),
                    traceContext);
        }
    }

    /**
     * Schedules geofence matching if no match is running. The {@param skipDelay}
     * determines whether or not the match executes immediately on the current thread or on a
     * delayed thread.
     */
    public final void scheduleMatch(boolean skipTimestampCheck,
            boolean skipDelay,
            boolean ignoreRecentLocations,
            TriggerSource type,
            BeaconCallback logger,
            Optional<Listener> listener,
            final Optional<PlotContext> traceContext) {
        // Does nothing while a run is in progress, and the listener is not called in that case.
        if (matchRunning) {
            return;
        }

        matchRunning = true;
        // An absent listener becomes Listener.NONE, so later code can always call onFinished.
        final Listener actualListener = listener.orElse(Listener.NONE);

        // When skipDelay is false, the run starts at once on the caller's thread. When it is true,
        // a MatchRunnable is queued with the matchTimeoutMs delay.
        if (!skipDelay) {
            doMatchDelayed(skipTimestampCheck, ignoreRecentLocations, type, logger,
                    actualListener, traceContext);
        } else {
            EventTracker.EventLogger eventLogger = (EventTracker.EventLogger) logger;
            eventLogger.begin("GeofenceMatchService_doMatchRun");
            ((TriggerContextStore) contextStore).closeContext(traceContext);
            ((TaskExecutor) handler).enqueueDelayed(new MatchRunnable(
                    GeofenceMatchService.this,
                    skipTimestampCheck,
                    ignoreRecentLocations,
                    type,
                    eventLogger,
                    actualListener,
                    traceContext),
                    matchTimeoutMs);
        }
    }

    /**
     * Performs geofence matching regardless of timestamp of last match (if
     * {@param <b>skipTimestampCheck</b>} is true). Also updates preferences to
     * match the current time.
     */
    public final void doMatchDelayed(final boolean skipTimestampCheck,
            final boolean ignoreRecentLocations,
            final TriggerSource type,
            final BeaconCallback logger,
            final Listener listener,
            final Optional<PlotContext> traceContext) {
        // A missing PLOT_SERVICE_ENABLED setting counts as disabled. Every early exit calls
        // finishMatchRun(false) so that matchRunning is cleared.
        if (!((SettingsStore) preferences)
                .getBooleanSetting("PLOT_SERVICE_ENABLED")
                .orElse(Boolean.FALSE)) {
            PlotUtil.logDebug(context, traceContext, TAG,
                    "Not performing matches. Nimbus is disabled.");
            finishMatchRun(false, listener, logger);
            return;
        }

        // With background location off, only foreground triggers may run; a missing setting counts
        // as enabled.
        if (!((SettingsStore) preferences)
                .getBooleanSetting("PLOT_BACKGROUND_LOCATION_ENABLED")
                .orElse(Boolean.TRUE) && !type.equals(TriggerSource.TRIGGER_FOREGROUND)) {
            PlotUtil.logDebug(context, traceContext, TAG,
                    "Not performing matches. Background location is not enabled.");
            finishMatchRun(false, listener, logger);
            return;
        }

        if (!skipTimestampCheck) {
            Optional<Long> lastMatchTime = ((SettingsStore) preferences).getLongSetting(
                    "PLOT_LAST_MATCH_TIMESTAMP");
            // Uses the absolute difference, so a last match stamped in the future also counts as
            // recent. Example: with a 60000 ms interval and the last match 30000 ms ago, 30000 <
            // 60000, so the run ends.
            Boolean isRecentMatch = !lastMatchTime.isAbsent() && Math.abs(
                    lastMatchTime.get() - clock.utcNow().getTimeInMillis()) <
                    ((((SettingsStore) preferences).getBooleanSetting("PLOT_EMULATOR_TESTING")
                                    .orElse(Boolean.FALSE)) ? 1000 :
                            minMatchIntervalMs);

            if (isRecentMatch) {
                finishMatchRun(false, listener, logger);
                return;
            }
        }

        ((SettingsStore) preferences).putLongSetting("PLOT_LAST_MATCH_TIMESTAMP",
                clock.utcNow().getTimeInMillis());

        // The time is stamped before the location request, so a run that fails to get a location
        // still counts toward the next interval check.
        EventTracker.EventLogger eventLogger = (EventTracker.EventLogger) logger;
        final BeaconCallback beacon = eventLogger;
        eventLogger.begin("GeofenceMatchService_doMatchRunWithoutDelay");
        ((TriggerContextStore) contextStore).closeContext(traceContext);

        // matchRunning stays set here. The listener and logger are passed on to performDataUpdate.
        // The finally block ends this logger section and expires the context even if recording or
        // the data update throws.
        locationRequester.requestLocation(new LocationResultListener() {
            @Override
            public void onLocation(Optional<GeoPoint> location) {
                try {
                    logLocation(GeofenceMatchService.this, location, traceContext);
                    performDataUpdate(GeofenceMatchService.this, location, ignoreRecentLocations,
                            type, beacon, listener, traceContext);
                    PlotUtil.logMatchLocation(location, GeofenceMatchService.this.context, beacon);
                } finally {
                    beacon.end("GeofenceMatchService_doMatchRunWithoutDelay");
                    ((TriggerContextStore) GeofenceMatchService.this.contextStore).expireContexts(traceContext);
                }
            }
        }, traceContext);
    }

    /**
     * Logs the obtained location, stores it in the location history and records it
     * as a location event.
     */
    public static void logLocation(final GeofenceMatchService service,
            Optional<GeoPoint> location,
            final Optional<PlotContext> traceContext) {
        if (location.isAbsent()) {
            // No location could be obtained.
            PlotUtil.logDebug(service.context, traceContext, TAG,
                    "Failed to obtain your current location. To make " +
                    "sure that it is possible to receive a location enable WIFI" +
                    ", enable location services and ensure an internet " +
                    "connection is available.");
        } else {
            // Records the fix in the location history only when a location is present.
            GeoPoint result = location.get();
            PlotUtil.logDebug(service.context, traceContext, TAG,
                    "Got location: %.4f,%.4f (%.1f)",
                    result.latitude,
                    result.longitude,
                    result.accuracy);
            LocationHistory history = service.locationHistory;
            SQLiteDatabase database = history.database.getDatabase();
            try {
                // Keeps the table below its limit by deleting the lowest rowids first. With 55
                // rows and a limit of 50, 6 rows are removed and the insert brings the count back
                // to 50.
                long queryNumEntries = DatabaseUtils.queryNumEntries(database, "locationhistory");
                long limit = Math.max(history.scale, history.offset);
                // Drop the oldest entries so the history stays below its limit
                if (queryNumEntries >= limit) {
                    database.execSQL("DELETE FROM locationhistory WHERE rowid IN (SELECT rowid FROM locationhistory ORDER BY rowid ASC LIMIT "
                            + (queryNumEntries - limit + 1L) + ")");
                }
                ContentValues values = new ContentValues();
                values.put("timestamp", Long.valueOf(new Date().getTime()));
                values.put("latitude", Double.valueOf(result.latitude));
                values.put("longitude", Double.valueOf(result.longitude));
                values.put("accuracy", Float.valueOf(result.accuracy));
                database.insert("locationhistory", null, values);
            } catch (Exception e) {
                e.getMessage();
            }
        }

        // The location event is logged on both paths, with Absent when no fix was obtained.
        Date date = new Date();
        ((SqlEventStore) service.eventStore).logLocation(date, location, traceContext);
    }

    /**
     * Starts a match run when the push payload contains data.
     */
    public void dispatch(final PushPayload bundle, BeaconCallback parentLogger) {
        // Each push gets its own trace context, which is expired at the end whether or not a run
        // starts.
        Optional<PlotContext> traceContext = ((TriggerContextStore) contextStore).createContext(
                TriggerSource.TRIGGER_PUSH, GeofenceMatchService.class);

        SyncCoordinator sender = syncCoordinator;
        bundle.version();
        sender.beaconParser.parse(bundle);

        int dataCount = bundle.entriesLength();
        Row row = new Row();
        boolean hasValidPayload = false;

        // A single reused Row is filled for each index. The scan stops at the first entry that has
        // data, and a payload with no such entry starts no run.
        for (int i = 0; i < dataCount; i++) {
            Row rowResult = bundle.entries(row, i);
            if (rowResult.dataLength() > 0) {
                hasValidPayload = true;
                break;
            }
        }

        if (hasValidPayload) {
            metrics.startMatchTrace();
            metrics.setTrigger(GeofenceTrace.TraceTrigger.PUSH);
            if (!matchRunning) {
                matchRunning = true;
                // Push-driven runs skip the minimum interval check.
                doMatchDelayed(true, false, TriggerSource.TRIGGER_PUSH,
                        parentLogger, Listener.NONE, traceContext);
            }
        }

        ((TriggerContextStore) contextStore).expireContexts(traceContext);
    }

    @Override
    public Collection<String> getActions() {
        // The single action handled by the Intent overload of dispatch below.
        return Collections.singletonList(
                "plot.internal.get_status");
    }

    @Override
    public void dispatch(Intent intent, BeaconCallback parentLogger) {
        String action = intent.getAction();

        // Replies with an explicit broadcast to the component named in the replyToClass extra,
        // carrying the current status string.
        if ("plot.internal.get_status".equals(action)) {
            String label = intent.getStringExtra(
                    "replyToClass");
            // Without a reply class there is no one to answer.
            if (label == null) {
                return;
            }
            String status = GeofenceMatchService.this.status.status;

            Intent response =
                    new Intent("plot.internal.get_status_response");
            response.setComponent(new ComponentName(context, label));
            response.putExtra("status", status);

            context.sendBroadcast(response);
        }
    }
}
