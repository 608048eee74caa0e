/*
 * Builds the fallback location components and caches each one, so every getter returns the same
 * instance on later calls. getStateSource and getRequester share one FallbackLocationDao, and the
 * FallbackScheduler built by getTriggerHandler is given that same DAO. getObservers first forces
 * creation of the FallbackScheduler, LocationScheduler and PlotJobScheduler, then returns all
 * three as broadcast receivers. Priority, trigger registry and push handler are reported as
 * absent. The transition handler is a new no-op object on each call.
 */
package location.fallback;

import android.content.Context;
import android.location.LocationManager;

import app.database.DatabaseHelper;
import app.datasync.Marker;
import app.geofence.monitor.TransitionHandler;
import app.logging.core.Preferences;
import app.matching.FallbackLocationConfig;
import app.system.AlarmScheduler;
import app.system.ContextProvider;
import app.system.UtcClock;
import plot.core.TaskRunner;
import plot.core.ReceiverRegistry;
import plot.location.RegionMonitor;
import plot.location.LocationComponents;
import plot.location.LocationFilter;
import plot.location.LocationRequester;
import plot.location.PushHandler;
import plot.location.LocationSource;
import plot.location.LocationStateSource;
import plot.location.SlcTrigger;
import plot.location.TriggerRegistry;
import app.util.Absent;
import app.util.Optional;
import app.util.PermissionChecker;

import java.util.Arrays;
import java.util.Collection;

/** Provides the location components of the fallback location implementation. */
public class LocationModule implements LocationComponents {

    public final Context context;
    public final UtcClock calendarProvider;
    public final AlarmScheduler alarmScheduler;
    public final ContextProvider contextProvider;
    public final Preferences settings;
    public final LocationFilter filter;
    public final TaskRunner executor;
    public final FallbackLocationConfig config;
    public final PermissionChecker permissionChecker;
    public final Marker jobs;
    public final boolean useTestLocation;
    public final int intervalSeconds;

    /**
     * These cached instances stay null until their getter first runs, and getObservers reads them
     * directly.
     */
    public PlotJobScheduler jobScheduler;
    public FallbackScheduler fallbackScheduler;
    public LocationScheduler locationScheduler;
    public FallbackLocationDao fallbackLocationDao;

    public LocationModule(Context context,
                          UtcClock calendarProvider,
                          AlarmScheduler alarmScheduler,
                          ContextProvider contextProvider,
                          Preferences settings,
                          LocationFilter filter,
                          TaskRunner executor,
                          FallbackLocationConfig config,
                          PermissionChecker permissionChecker,
                          Marker jobs,
                          boolean useTestLocation,
                          int intervalSeconds) {

        this.context = context;
        this.calendarProvider = calendarProvider;
        this.alarmScheduler = alarmScheduler;
        this.contextProvider = contextProvider;
        this.settings = settings;
        this.filter = filter;
        this.executor = executor;
        this.config = config;
        this.permissionChecker = permissionChecker;
        this.jobs = jobs;
        this.useTestLocation = useTestLocation;
        this.intervalSeconds = intervalSeconds;
    }

    /**
     * The db argument is unused. The first call builds the LocationScheduler, and every later call
     * returns that instance.
     */
    @Override
    public RegionMonitor createCallback(DatabaseHelper db) {
        if ( this.locationScheduler == null ) {
            this.locationScheduler = new LocationScheduler(
                calendarProvider, settings, alarmScheduler, contextProvider, config, context, jobs);
        }
        return this.locationScheduler;
    }

    @Override
    public Optional<Integer> getPriority() {
        return Absent.INSTANCE;
    }

    @Override
    public Optional<TriggerRegistry> getRegistry() {
        return Absent.INSTANCE;
    }

    @Override
    public LocationSource getSource() {
        // The PlotJobScheduler is created on first use and reused afterwards.
        if ( jobScheduler == null ) {
            this.jobScheduler = new PlotJobScheduler(context, alarmScheduler, jobs);
        }

        return this.jobScheduler;
    }

    @Override
    public LocationStateSource getStateSource() {
        return createFallbackDao();
    }

    @Override
    public Optional<PushHandler> getPushHandler() {
        return Absent.INSTANCE;
    }

    @Override
    public LocationRequester getRequester() {
        return createFallbackDao();
    }

    public final FallbackLocationDao createFallbackDao() {
        if ( fallbackLocationDao == null ) {
            // The LocationManager is fetched from the system service only on the first call.
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            fallbackLocationDao = new FallbackLocationDao(manager,
                calendarProvider, context, filter, executor, permissionChecker, useTestLocation, intervalSeconds);

        }
        return fallbackLocationDao;
    }

    /**
     * The db argument is unused. The scheduler built here uses the shared DAO from
     * createFallbackDao rather than a separate one.
     */
    @Override
    public SlcTrigger getTriggerHandler(DatabaseHelper db) {
        if ( fallbackScheduler == null ) {
            this.fallbackScheduler = new FallbackScheduler(context,
                contextProvider, settings, alarmScheduler, this.createFallbackDao(), jobs);
        }
        return this.fallbackScheduler;
    }

    @Override
    public Collection<ReceiverRegistry> getObservers(DatabaseHelper db) {
        // These three calls populate the fields read below. Dropping one would leave a null entry
        // in the returned list.
        getTriggerHandler(db);
        createCallback(db);
        getSource();

        return Arrays.<ReceiverRegistry>asList(fallbackScheduler, locationScheduler, jobScheduler);
    }

    @Override
    public TransitionHandler getTransitionHandler() {
        // Unlike the other getters, this returns a new object on every call.
        return new NoOpTransitionHandler();
    }
}
