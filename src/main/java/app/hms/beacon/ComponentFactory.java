/*
 * Builds the location components on demand and caches each one after its first creation, so every
 * getter returns the same instance for the factory's lifetime. All components built here share one
 * TaskResultHandler, made in the constructor from the task runner, so they route task callbacks
 * through the same runner and the same synchronous flag. The constructor only stores its
 * arguments; no component exists until a getter asks for it. getObservers forces creation of the
 * six receiver components and returns them as one list, reusing any already cached.
 */
package app.hms.beacon;

import android.content.Context;

import plot.core.TaskRunner;
import plot.core.ReceiverRegistry;
import app.database.DatabaseHelper;
import app.datasync.Marker;
import app.geofence.monitor.GeofenceTrace;
import app.geofence.monitor.TransitionHandler;
import plot.location.RegionMonitor;
import plot.location.LocationComponents;
import plot.location.LocationFilter;
import plot.location.LocationRequester;
import plot.location.PushHandler;
import plot.location.LocationSource;
import plot.location.LocationStateSource;
import plot.location.SlcTrigger;
import plot.location.TriggerRegistry;
import app.logging.core.Preferences;
import app.system.UtcClock;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.Present;

import java.util.Arrays;
import java.util.Collection;

public class ComponentFactory implements LocationComponents {

    private final Context context;
    private HmsBeaconMonitor beaconMonitor;
    private SlcLocationTrigger slcTrigger;
    private WorkManagerScheduler workScheduler;
    private GeofenceManager geofenceManager;
    private ActivityTrigger activityTrigger;
    private LocationAvailabilityClient availabilityClient;
    private HmsPushHandler pushHandler;
    private LocationDao locationDao;

    private final GeofenceTrace tracer;
    /**
     * Created once here and handed to every component that takes it, so changing its synchronous
     * flag affects all of them at once.
     */
    private final TaskResultHandler taskResultHandler;
    private final TaskRunner executor;
    private final Preferences settings;
    private final UtcClock clock;
    private final LocationFilter locationFilter;
    private PermissionChecker permissionChecker;
    private final Marker contextStore;
    /**
     * Passed unchanged to the beacon monitor when it is first created.
     */
    private final int beaconIntervalMillis;

    public ComponentFactory(Context context, TaskRunner executor,
                            Preferences settings,
                            UtcClock clock,
                            LocationFilter locationFilter,
                            GeofenceTrace tracer,
                            PermissionChecker permissionChecker,
                            Marker contextStore,
                            int beaconIntervalMillis) {
        this.context=context;
        this.tracer=tracer;
        this.taskResultHandler=new TaskResultHandler(executor);
        this.executor=executor;
        this.settings=settings;
        this.clock=clock;
        this.locationFilter=locationFilter;
        this.permissionChecker=permissionChecker;
        this.contextStore=contextStore;
        this.beaconIntervalMillis=beaconIntervalMillis;
    }



    /**
     * The database helper is not used by this method; the geofence manager depends only on values
     * stored at construction.
     */
    @Override
    public RegionMonitor createCallback(DatabaseHelper dbHelper) {
        if(geofenceManager==null) {
            geofenceManager =new GeofenceManager(context,settings,
                    taskResultHandler,permissionChecker,contextStore);
        }
        return geofenceManager;
    }

    /**
     * Returns the same fixed value on every call, independent of any cached component.
     */
    @Override
    public Optional<Integer> getPriority() {
        return new Present<>(40003301);
    }

    /**
     * Always wraps the cached monitor in Present, so callers never get an absent registry from
     * this factory.
     */
    @Override
    public Optional<TriggerRegistry> getRegistry() {
        if(beaconMonitor==null) {
            beaconMonitor=new HmsBeaconMonitor(
                    context,taskResultHandler,executor,
                    permissionChecker,beaconIntervalMillis,contextStore);
        }
        return new Present<>(beaconMonitor);
    }

    @Override
    public LocationSource getSource() {
        if(workScheduler==null) {
            workScheduler=new WorkManagerScheduler(context,settings,contextStore,taskResultHandler);
        }
        return workScheduler;
    }

    @Override
    public LocationStateSource getStateSource() {
        if(availabilityClient==null) {
            availabilityClient=new LocationAvailabilityClient(context,permissionChecker);
        }
        return availabilityClient;
    }

    @Override
    public Optional<PushHandler> getPushHandler() {
        if(pushHandler==null) {
            pushHandler=new HmsPushHandler(context, settings);
        }
        return new Present<>(pushHandler);
    }

    @Override
    public LocationRequester getRequester() {
        if(locationDao==null) {
            locationDao=new LocationDao(context,permissionChecker,settings,taskResultHandler,
                    executor,locationFilter,tracer);
        }
        return locationDao;
    }

    /**
     * Only the first call's database helper reaches the trigger; later calls return the cached
     * trigger and ignore the helper passed in.
     */
    @Override
    public SlcTrigger getTriggerHandler(DatabaseHelper dbHelper) {
        if(slcTrigger==null) {
            slcTrigger=new SlcLocationTrigger(context,settings,locationFilter,
                    clock,permissionChecker,dbHelper,contextStore);
        }
        return slcTrigger;
    }

    @Override
    public TransitionHandler getTransitionHandler() {
        if(activityTrigger==null) {
            activityTrigger=new ActivityTrigger(context,settings,contextStore,permissionChecker,taskResultHandler);
        }
        return activityTrigger;
    }

    /**
     * Each getter call below creates its component if missing, so the returned list holds no null
     * entries.
     */
    @Override
    public Collection<ReceiverRegistry> getObservers(DatabaseHelper dbHelper) {
        getPushHandler();
        getRegistry();
        getTriggerHandler(dbHelper);
        getSource();
        createCallback(dbHelper);
        getTransitionHandler();
        // Order is push handler, beacon monitor, trigger, work scheduler, geofence manager,
        // activity trigger; the location requester and the state source are not in this list.
        return Arrays.<ReceiverRegistry>asList(pushHandler,beaconMonitor,
                slcTrigger,workScheduler,geofenceManager,activityTrigger);
    }
}
