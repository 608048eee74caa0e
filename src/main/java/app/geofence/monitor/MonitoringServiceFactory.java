/*
 * Builds the location and beacon components on demand and caches each one, so every getter returns
 * the same instance after its first call. The components share one GoogleThreadRunner made in the
 * constructor, plus the common context, settings, permission checker and context store.
 * getObservers calls the getters first so the fields it returns are filled, then lists them as
 * broadcast receivers.
 */
package app.geofence.monitor;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Arrays;
import java.util.Collection;

import plot.core.TaskRunner;
import plot.core.ReceiverRegistry;
import app.logging.core.Preferences;
import app.database.DatabaseHelper;
import app.datasync.Marker;
import plot.location.RegionMonitor;
import plot.location.LocationComponents;
import plot.location.LocationFilter;
import plot.location.LocationRequester;
import plot.location.PushHandler;
import plot.location.LocationSource;
import plot.location.LocationStateSource;
import plot.location.SlcTrigger;
import plot.location.TriggerRegistry;
import app.system.UtcClock;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.Present;

public class MonitoringServiceFactory implements LocationComponents {
    public final GeofenceTrace trace;
    public final UtcClock clock;
    public final LocationFilter locationFilter;
    public final Context context;
    public final TaskRunner taskRunner;
    /**
     * Created once here from context and taskRunner and passed to every component built below.
     */
    public final GoogleThreadRunner threadRunner;
    public final Preferences settings;
    public PermissionChecker permissionChecker;

    /**
     * This and the following component fields start null and are filled by the getter that first
     * needs them.
     */
    public LocationTrigger slcTrigger;
    public RegionMonitor geofenceRouter;
    public AwarenessGeofenceHandler awarenessHandler;
    public GeofenceMonitoringService geofenceMonitor;
    public WorkScheduler workScheduler;
    public BeaconMonitoringService beaconMonitor;
    public GcmTokenManager tokenManager;
    public final Marker contextStore;
    public LocationAvailabilityChecker availabilityChecker;
    public GoogleLocationRequester locationRequester;
    public ActivityDetectionService activityDetection;
    public final int beaconIntervalMillis;

    public MonitoringServiceFactory(
            Context context,
            TaskRunner taskRunner,
            Preferences settings,
            UtcClock clock,
            LocationFilter locationFilter,
            GeofenceTrace trace,
            PermissionChecker permissionChecker,
            Marker contextStore,
            int beaconIntervalMillis
    ) {
        this.context = context;
        this.trace = trace;
        this.threadRunner = new GoogleThreadRunner(context, taskRunner);
        this.taskRunner = taskRunner;
        this.settings = settings;
        this.clock = clock;
        this.locationFilter = locationFilter;
        this.permissionChecker = permissionChecker;
        this.contextStore = contextStore;
        this.beaconIntervalMillis = beaconIntervalMillis;
    }

    /**
     * The first call builds a GeofenceMonitoringService and an AwarenessGeofenceHandler and wraps
     * both in a GeofenceRouter; later calls return that router. Filling geofenceMonitor and
     * awarenessHandler is a side effect that getObservers relies on.
     */
    @Override
    public RegionMonitor createCallback(DatabaseHelper database) {
        if(geofenceRouter == null) {
            geofenceMonitor = new GeofenceMonitoringService(
                    context,
                    settings,
                    threadRunner,
                    permissionChecker,
                    contextStore
            );

            awarenessHandler = new AwarenessGeofenceHandler(
                    context,
                    settings,
                    threadRunner,
                    permissionChecker,
                    contextStore
            );

            geofenceRouter = new GeofenceRouter(geofenceMonitor, awarenessHandler, settings);
        }
        return geofenceRouter;
    }

    /**
     * Reports the Play services version code constant compiled into the client library, not the
     * version installed on the device.
     */
    @Override
    public Optional<Integer> getPriority() {
        return new Present<>(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    /**
     * Always present, built on the first call with beaconIntervalMillis as the flush delay and
     * contextStore as the Marker the service casts to TriggerContextStore.
     */
    @Override
    public Optional<TriggerRegistry> getRegistry() {
        if(beaconMonitor == null) {
            beaconMonitor = new BeaconMonitoringService(
                    context,
                    threadRunner,
                    taskRunner,
                    permissionChecker,
                    beaconIntervalMillis,
                    contextStore
            );
        }
        return new Present<TriggerRegistry>(beaconMonitor);
    }

    @Override
    public LocationSource getSource() {
        if(workScheduler == null) {
            workScheduler = new WorkScheduler(context, settings, contextStore, threadRunner);
        }
        return workScheduler;
    }

    @Override
    public LocationStateSource getStateSource() {
        if(availabilityChecker == null) {
            availabilityChecker = new LocationAvailabilityChecker(context, threadRunner, permissionChecker);
        }
        return availabilityChecker;
    }

    /**
     * Always present; the token manager needs only context and settings.
     */
    @Override
    public Optional<PushHandler> getPushHandler() {
        if (tokenManager == null) {
            tokenManager = new GcmTokenManager(context, settings);
        }
        return new Present<PushHandler>(tokenManager);
    }

    /**
     * Like getStateSource, not called by getObservers, so its object is not among the returned
     * receivers.
     */
    @Override
    public LocationRequester getRequester() {
        if(locationRequester == null) {
            locationRequester = new GoogleLocationRequester(
                    taskRunner,
                    threadRunner,
                    locationFilter,
                    permissionChecker,
                    settings,
                    context,
                    trace);
        }
        return locationRequester;
    }

    /**
     * The database argument is used only on the first call; later calls return the instance built
     * with the first database, whatever is passed.
     */
    @Override
    public SlcTrigger getTriggerHandler(DatabaseHelper database) {
        if (slcTrigger == null) {
            slcTrigger = new LocationTrigger(
                    context,
                    settings,
                    locationFilter,
                    threadRunner,
                    clock,
                    permissionChecker,
                    database,
                    contextStore
            );
        }
        return slcTrigger;
    }

    /**
     * Each getter call sets its field before the list is built. The router from createCallback is
     * not listed, only the two services under it.
     */
    @Override
    public Collection<ReceiverRegistry> getObservers(DatabaseHelper database) {
        getPushHandler();
        getRegistry();
        getTriggerHandler(database);
        getSource();
        createCallback(database);
        getTransitionHandler();

        return Arrays.asList(
                tokenManager,
                beaconMonitor,
                slcTrigger,
                workScheduler,
                awarenessHandler,
                geofenceMonitor,
                activityDetection
        );
    }

    /**
     * Built on first call with the shared runner; getObservers calls it so activityDetection is
     * filled.
     */
    @Override
    public TransitionHandler getTransitionHandler() {
        if(activityDetection == null) {
            activityDetection = new ActivityDetectionService(
                    context,
                    settings,
                    contextStore,
                    threadRunner,
                    permissionChecker
            );
        }
        return activityDetection;
    }
}
