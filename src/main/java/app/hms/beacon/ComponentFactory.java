package app.hms.beacon;

import android.content.Context;

import plot.core.TaskRunner;
import plot.core.ReceiverRegistry;
import app.database.DatabaseHelper;
import app.datasync.Marker;
import app.geofence.monitor.GeofenceTrace;
import app.geofence.monitor.TriggerHandler;
import plot.location.RegionMonitor;
import plot.location.LocationComponents;
import plot.location.LocationFilter;
import plot.location.LocationRequester;
import plot.location.LocationSink;
import plot.location.LocationSource;
import plot.location.LocationStateSource;
import plot.location.SlcTrigger;
import plot.location.TriggerRegistry;
import app.logging.core.Policy2;
import app.system.UtcClock;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.Present;

import java.util.Arrays;
import java.util.Collection;

/**
 * Creates each component lazily and keeps it, so every getter returns the same instance on later
 * calls.
 */
public class ComponentFactory implements LocationComponents {

    private final Context context;
    private HmsBeaconMonitor locationFeature;
    private SlcLocationTrigger trackingFeature;
    private WorkManagerScheduler workFeature;
    private GeofenceManager geofenceManager;
    private ActivityTrigger configFeature;
    private LocationAvailabilityClient availabilityFeature;
    private HmsPushHandler statusFeature;
    private LocationDao locationDaoFeature;

    private final GeofenceTrace tracer;
    private final TaskResultHandler taskResultHandler;
    private final TaskRunner executor;
    private final Policy2 settings;
    private final UtcClock deviceInfo;
    private final LocationFilter permissionChecker;
    private PermissionChecker locationState;
    private final Marker jobTracker;
    private final int retryLimit;

    /**
     * All components share one TaskResultHandler built from the given executor.
     */
    public ComponentFactory(Context context, TaskRunner executor,
                            Policy2 settings,
                            UtcClock deviceInfo,
                            LocationFilter permissionChecker,
                            GeofenceTrace tracer,
                            PermissionChecker locationState,
                            Marker jobTracker,
                            int retryLimit) {
        this.context=context;
        this.tracer=tracer;
        this.taskResultHandler=new TaskResultHandler(executor);
        this.executor=executor;
        this.settings=settings;
        this.deviceInfo=deviceInfo;
        this.permissionChecker=permissionChecker;
        this.locationState=locationState;
        this.jobTracker=jobTracker;
        this.retryLimit=retryLimit;
    }



    @Override
    public RegionMonitor createCallback(DatabaseHelper dbHelper) {
        if(geofenceManager==null) {
            geofenceManager =new GeofenceManager(context,settings,
                    taskResultHandler,locationState,jobTracker);
        }
        return geofenceManager;
    }

    /**
     * A fixed priority value returned on every call.
     */
    @Override
    public Optional<Integer> getPriority() {
        return new Present<>(40003301);
    }

    @Override
    public Optional<TriggerRegistry> getRegistry() {
        if(locationFeature==null) {
            locationFeature=new HmsBeaconMonitor(
                    context,taskResultHandler,executor,
                    locationState,retryLimit,jobTracker);
        }
        return new Present<>(locationFeature);
    }

    @Override
    public LocationSource getSource() {
        if(workFeature==null) {
            workFeature=new WorkManagerScheduler(context,settings,jobTracker,taskResultHandler);
        }
        return workFeature;
    }

    @Override
    public LocationStateSource getStateSource() {
        if(availabilityFeature==null) {
            availabilityFeature=new LocationAvailabilityClient(context,locationState);
        }
        return availabilityFeature;
    }

    @Override
    public Optional<LocationSink> getLocationResult() {
        if(statusFeature==null) {
            statusFeature=new HmsPushHandler(context, settings);
        }
        return new Present<>(statusFeature);
    }

    @Override
    public LocationRequester getRequester() {
        if(locationDaoFeature==null) {
            locationDaoFeature=new LocationDao(context,locationState,settings,taskResultHandler,
                    executor,permissionChecker,tracer);
        }
        return locationDaoFeature;
    }

    /**
     * dbHelper is used only on the first call; later calls return the instance built with the
     * first helper.
     */
    @Override
    public SlcTrigger getTriggerHandler(DatabaseHelper dbHelper) {
        if(trackingFeature==null) {
            trackingFeature=new SlcLocationTrigger(context,settings,permissionChecker,
                    deviceInfo,locationState,dbHelper,jobTracker);
        }
        return trackingFeature;
    }

    @Override
    public TriggerHandler getSettings() {
        if(configFeature==null) {
            configFeature=new ActivityTrigger(context,settings,jobTracker,locationState,taskResultHandler);
        }
        return configFeature;
    }

    /**
     * Calls every getter first so that no list entry is null; the order of the getters does not
     * matter since they are independent.
     */
    @Override
    public Collection<ReceiverRegistry> getObservers(DatabaseHelper dbHelper) {
        getLocationResult();
        getRegistry();
        getTriggerHandler(dbHelper);
        getSource();
        createCallback(dbHelper);
        getSettings();
        return Arrays.<ReceiverRegistry>asList(statusFeature,locationFeature,
                trackingFeature,workFeature,geofenceManager,configFeature);
    }
}
