package app.geofence.monitor;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Arrays;
import java.util.Collection;

import plot.core.TaskRunner;
import plot.core.ReceiverRegistry;
import app.logging.core.Policy2;
import app.database.DatabaseHelper;
import app.datasync.Marker;
import plot.location.RegionMonitor;
import plot.location.LocationComponents;
import plot.location.LocationFilter;
import plot.location.LocationRequester;
import plot.location.LocationSink;
import plot.location.LocationSource;
import plot.location.LocationStateSource;
import plot.location.SlcTrigger;
import plot.location.TriggerRegistry;
import app.system.UtcClock;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.Present;

/**
 * Creates location components lazily and caches each, so repeated calls return the same instance.
 */
public class MonitoringServiceFactory implements LocationComponents {
    public final GeofenceTrace callbackRegistry;
    public final UtcClock timestampGen;
    public final LocationFilter trackedLocationFilters;
    public final Context context;
    public final TaskRunner scheduler;
    public final GoogleThreadRunner eventService;
    public final Policy2 settings;
    public PermissionChecker listenerRegistry;

    public LocationTrigger monitor;
    public RegionMonitor monitoringService;
    public AwarenessGeofenceHandler locationMonitor;
    public GeofenceMonitoringService geofenceStore;
    public WorkScheduler beaconStore;
    public BeaconMonitoringService beaconMonitor;
    public GcmTokenManager presenceProvider;
    public final Marker scheduler2;
    public LocationAvailabilityChecker notificationService;
    public GoogleLocationRequester locationUpdater;
    public ClearCoordinator geofenceListener;
    public final int maxRegions;

    public MonitoringServiceFactory(
            Context context,
            TaskRunner scheduler,
            Policy2 settings,
            UtcClock timestampGen,
            LocationFilter trackedLocationFilters,
            GeofenceTrace callbackRegistry,
            PermissionChecker listenerRegistry,
            Marker scheduler2,
            int maxRegions
    ) {
        this.context = context;
        this.callbackRegistry = callbackRegistry;
        this.eventService = new GoogleThreadRunner(context, scheduler);
        this.scheduler = scheduler;
        this.settings = settings;
        this.timestampGen = timestampGen;
        this.trackedLocationFilters = trackedLocationFilters;
        this.listenerRegistry = listenerRegistry;
        this.scheduler2 = scheduler2;
        this.maxRegions = maxRegions;
    }

    @Override
    public RegionMonitor createCallback(DatabaseHelper database) {
        // The two geofence handlers are only built together with the router, which then owns them.
        if(monitoringService == null) {
            geofenceStore = new GeofenceMonitoringService(
                    context,
                    settings,
                    eventService,
                    listenerRegistry,
                    scheduler2
            );

            locationMonitor = new AwarenessGeofenceHandler(
                    context,
                    settings,
                    eventService,
                    listenerRegistry,
                    scheduler2
            );

            monitoringService = new ActivityRouter(geofenceStore, locationMonitor, settings);
        }
        return monitoringService;
    }

    @Override
    public Optional<Integer> getPriority() {
        // Reports the platform's Google Play services version constant as the priority.
        return new Present<>(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    @Override
    public Optional<TriggerRegistry> getRegistry() {
        if(beaconMonitor == null) {
            beaconMonitor = new BeaconMonitoringService(
                    context,
                    eventService,
                    scheduler,
                    listenerRegistry,
                    maxRegions,
                    scheduler2
            );
        }
        return new Present<TriggerRegistry>(beaconMonitor);
    }

    @Override
    public LocationSource getSource() {
        if(beaconStore == null) {
            beaconStore = new WorkScheduler(context, settings, scheduler2, eventService);
        }
        return beaconStore;
    }

    @Override
    public LocationStateSource getStateSource() {
        if(notificationService == null) {
            notificationService = new LocationAvailabilityChecker(context, eventService, listenerRegistry);
        }
        return notificationService;
    }

    @Override
    public Optional<LocationSink> getLocationResult() {
        if (presenceProvider == null) {
            presenceProvider = new GcmTokenManager(context, settings);
        }
        return new Present<LocationSink>(presenceProvider);
    }

    @Override
    public LocationRequester getRequester() {
        if(locationUpdater == null) {
            locationUpdater = new GoogleLocationRequester(
                    scheduler,
                    eventService,
                    trackedLocationFilters,
                    listenerRegistry,
                    settings,
                    context,
                    callbackRegistry);
        }
        return locationUpdater;
    }

    @Override
    public SlcTrigger getTriggerHandler(DatabaseHelper database) {
        if (monitor == null) {
            monitor = new LocationTrigger(
                    context,
                    settings,
                    trackedLocationFilters,
                    eventService,
                    timestampGen,
                    listenerRegistry,
                    database,
                    scheduler2
            );
        }
        return monitor;
    }

    @Override
    public Collection<ReceiverRegistry> getObservers(DatabaseHelper database) {
        // Each getter is called for its side effect, so that no field is null in the list below.
        getLocationResult();
        getRegistry();
        getTriggerHandler(database);
        getSource();
        createCallback(database);
        getSettings();

        // Order and contents are fixed; the router, requester and state source are left out of
        // this list.
        return Arrays.asList(
                presenceProvider,
                beaconMonitor,
                monitor,
                beaconStore,
                locationMonitor,
                geofenceStore,
                geofenceListener
        );
    }

    @Override
    public TriggerHandler getSettings() {
        if(geofenceListener == null) {
            geofenceListener = new ClearCoordinator(
                    context,
                    settings,
                    scheduler2,
                    eventService,
                    listenerRegistry
            );
        }
        return geofenceListener;
    }
}
