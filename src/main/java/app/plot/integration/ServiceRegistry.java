/*
 * Builds and caches the object graph behind the location, beacon and notification engine: a
 * process-wide registry holds one instance of each collaborator in public fields and creates each
 * one on demand. `initialize` creates the singleton under `instanceLock`. `ensureSecondary` then
 * runs `initializeServices` once, which opens the database, registers schema migrations and builds
 * the stores before pulling the lazy getters in a set order. Most getters read store fields such
 * as `preferences`, `eventStore`, `taskRunner` and `notificationStore` directly, so they expect
 * `initializeServices` to have set them first. Every object that handles broadcast actions goes
 * through `registerHandler` into the `handlers` map, keyed by action.
 */
package app.plot.integration;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import plot.core.ReceiverRegistry;
import plot.core.TaskRunner;
import app.logging.core.ApiClient;
import app.logging.core.CompositeLogger;
import app.logging.core.DeviceInfo;
import app.logging.core.EventStore;
import app.logging.core.Logger;
import app.logging.core.NotificationPoster;
import app.logging.core.OpenedNotifications;
import app.logging.core.PluginSettings;
import app.logging.core.Preferences;
import app.logging.core.SentNotificationStore;
import app.database.BeaconParser;
import app.database.ContextualPageRepository;
import app.database.CooldownRepository;
import app.database.CustomRegionFieldsIndexMigration;
import app.database.DatabaseHelper;
import app.database.EventLogger;
import app.database.GeohashNotificationSchema;
import app.database.GeohashReader;
import app.database.LocationHistory;
import app.database.NotificationSchema;
import app.database.NotificationStatusRepository;
import app.database.NotificationStore;
import app.database.NotificationsOpenedStore;
import app.database.RecreateTableMigration;
import app.database.RegionStateStore;
import app.database.SegmentationHistoryWriter;
import app.database.SegmentationPropertySchema;
import app.database.SegmentationPropertyTable;
import app.database.SentNotificationDao;
import app.database.SettingsStore;
import app.database.SqlEventStore;
import app.database.TimespanIndexMigration;
import app.database.TriggerPropertiesIndexMigration;
import location.fallback.LocationModule;
import app.beacon.BeaconListener;
import app.geofence.monitor.CrashReporter;
import app.geofence.monitor.GeofenceTrace;
import app.geofence.monitor.MonitoringServiceFactory;
import app.geofence.monitor.TransitionHandler;
import app.hms.beacon.ComponentFactory;
import plot.launch.ActivityLaunchRequest;
import plot.launch.ActivityLauncher;
import plot.location.TriggerRegistry;
import plot.location.CachingLocationProvider;
import plot.location.RegionMonitor;
import plot.location.LocationComponents;
import plot.location.LocationFilter;
import plot.location.LocationObserver;
import plot.location.LocationRequester;
import plot.location.PushHandler;
import plot.location.LocationSource;
import plot.location.LocationStateSource;
import plot.location.LocationTriggerConfig;
import plot.location.SlcTrigger;
import app.logging.files.FileLogger;
import app.logging.files.LogExporter;
import app.matching.BeaconFilter;
import app.matching.BeaconService;
import app.matching.CommonMatchingService;
import app.matching.ExternalRegionTrigger;
import app.matching.FallbackLocationConfig;
import app.matching.GeofenceMatchService;
import app.matching.GeofenceMatcher;
import app.matching.HeartbeatReporter;
import app.matching.NotificationFilter;
import app.analytics.upload.HttpClient;
import app.analytics.upload.HttpEngine;
import app.analytics.upload.EventUploader;
import app.datasync.TriggerContextStore;
import app.datasync.AttributionEventHandler;
import app.datasync.MatchRunner;
import app.datasync.NearestNotificationsHandler;
import app.datasync.Callbacks;
import app.datasync.NotificationServiceManager;
import app.datasync.SettingsService;
import app.datasync.MatchConfig;
import app.datasync.StatusStore;
import app.datasync.SyncCoordinator;
import app.datasync.CallbackContract;
import app.datasync.TaskExecutor;
import app.datasync.TriggerDependencies;
import app.system.AlarmScheduler;
import app.system.NotificationIntentFactory;
import app.system.ContextProvider;
import app.system.AppInfoProvider;
import app.system.AppLinkLauncher;
import app.system.ContextHolder;
import app.system.DeviceIdProvider;
import app.system.DeviceState;
import app.system.Notifier;
import app.system.PlotLogger;
import app.system.Options;
import app.system.ServiceSettings;
import app.system.StickyNotificationManager;
import app.system.UtcClock;
import app.util.Absent;
import app.util.ConditionEvaluator;
import app.util.FeatureGate;
import app.util.GeotriggerFactorySource;
import app.util.NotificationFactorySource;
import app.util.Optional;
import app.util.EventTracker;
import app.util.PermissionChecker;
import app.util.Present;
import app.util.Validator;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import app.util.PlotUtil;
import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.internal.receiver.SystemEventReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service registry singleton for Android. Contains instanced services and resolves dependencies between them.
 */
public final class ServiceRegistry {

    /**
     * Set only by `initialize`. The registry keeps the application context taken in the
     * constructor, not the context passed by the caller.
     */
    @SuppressLint("StaticFieldLeak")
    public static ServiceRegistry instance;
    /**
     * Written once inside `ensureSecondary` under `secondaryLock`, after `initializeServices` has
     * returned. It is volatile so a thread reading it outside the lock sees the finished
     * assignment.
     */
    public static volatile AbstractPlotBase secondaryInstance;
    /**
     * Created on the first `getFactory` call and returned by every later call; its `createEngine`
     * reads the static `instance`.
     */
    public static EngineFactory factory;
    /**
     * Guards creation of `instance` in `initialize`.
     */
    public static final Object instanceLock = new Object();
    /**
     * Guards the one-time `initializeServices` run and the assignment of `secondaryInstance` in
     * `ensureSecondary`.
     */
    public static final Object secondaryLock = new Object();

    public DeviceInfo deviceInfo;
    /**
     * Built in `initializeServices` from the event store, the location state source, device info,
     * preferences, the clock, `Plot.VERSION` and the location priority, then passed to
     * `SettingsService`.
     */
    public MatchConfig statusReporter;
    public LogExporter logExporter;
    public ApiClient apiClient;
    /**
     * Set once by the factory's `createEngine`. Later calls return this object and ignore the
     * configuration passed to them.
     */
    public Engine pluginInterface;
    public PluginSettings pluginSettings;
    public AlarmScheduler alarmScheduler;
    public LocationFilter locationFilter;
    public SettingsService settingsService;
    public NearestNotificationsHandler nearestNotificationsHandler;
    public AttributionEventHandler attributionEventHandler;
    public TriggerDependencies triggerDependencies;
    public LocationObserver locationObserver;
    public Options requestMapper;
    public LocationComponents locationComponents;
    public BeaconListener foregroundListener;
    public GeofenceMatcher geofenceMatcher;
    public GeofenceMatchService geofenceMatchService;
    public LocationSource locationSource;
    public PermissionChecker permissionChecker;
    public Notifier notifier;
    public Callbacks notificationService;
    public HeartbeatReporter heartbeatReporter;
    public NotificationManagerCompat notificationManagerCompat;
    public Validator validator;
    public BeaconParser beaconParser;
    public ContextHolder contextHolder;
    public NotificationStore notificationStore;
    public SegmentationHistoryWriter segmentationHistoryWriter;
    public DeviceState deviceState;
    public GeohashReader geohashReader;
    public FallbackLocationConfig fallbackLocationConfig;
    public ConditionEvaluator conditionEvaluator;
    public UtcClock timeProvider;
    public DatabaseHelper databaseHelper;
    /**
     * Written by `initializeServices` as a `CooldownRepository` and read directly by the fallback
     * location config and the matching service.
     */
    public app.logging.core.CooldownStore cooldownStore;
    public StatusStore statusStore;
    public TaskRunner taskRunner;
    public ContextualPageRepository contextualPageRepository;
    public DeviceIdProvider deviceIdProvider;
    public NotificationStatusRepository notificationStatusRepository;
    public EventStore eventStore;
    public MatchRunner matchRunner;
    public Preferences preferences;
    public TriggerContextStore contextTracker;
    public HttpEngine httpEngine;
    public ContextProvider appContextHelper;
    public LocationRequester locationRequester;
    public LocationHistory locationHistory;
    public CommonMatchingService matchingService;
    public BeaconFilter beaconFilter;
    public BeaconService beaconService;
    public ExternalRegionTrigger externalRegionTrigger;
    public NotificationFilter notificationFilter;
    public RegionStateStore regionStateStore;
    public NotificationPoster notificationPoster;
    public CallbackContract syncService;
    public OpenedNotifications openedNotifications;
    public SentNotificationStore sentNotificationStore;
    public ActivityLauncher activityLauncher;
    public ActivityLaunchRequest activityLaunchRequest;
    public AppLinkLauncher appLinkLauncher;
    /**
     * Maps each broadcast action to the handler registered for it. Each action has one entry, and
     * a later registration for the same action replaces the earlier handler.
     */
    public final Map<String, ReceiverRegistry> handlers = new HashMap<>();
    public final Context context;
    public CompositeLogger compositeLogger;
    /**
     * The files directory plus a separator plus "plot". Both the `FileLogger` built in the
     * constructor and `LogExporter` use it, each with the ".log" suffix.
     */
    public final String logDirectory;
    /**
     * Read once at construction. If reading fails, this holds a configuration whose token is the
     * literal "NO TOKEN PROVIDED". `getConfiguration` re-reads the file on every call instead of
     * using this field.
     */
    public PlotConfiguration configuration;
    /**
     * Built with the result of `PlotUtil.isDebuggable` on the application context. The same trace
     * object goes to matchers, the HTTP client and the location components.
     */
    public final GeofenceTrace debugTrace;
    public ActivityLifecycleTracker lifecycleTracker;

    public ServiceRegistry(Context context) {
        // Every collaborator receives this application context, so no component keeps a reference
        // to the caller's context.
        this.context = context.getApplicationContext();

        PlotLogger plotLogger = new PlotLogger();
        // The list starts with `PlotLogger` and `CrashReporter`. `initializeServices` later copies
        // the list, appends an `EventLogger` and swaps in the copy, which is why capacity 3 is
        // reserved.
        ArrayList<Logger> loggers = new ArrayList<>(3);
        loggers.add(plotLogger);
        loggers.add(new CrashReporter());
        compositeLogger = new CompositeLogger(loggers);

        logDirectory = this.context.getFilesDir() + File.separator + "plot";
        // Replaces the static file logger on `PlotUtil` each time a registry is constructed.
        // Calling `getTimeProvider` here creates the shared `UtcClock` before any other component
        // needs it.
        PlotUtil.fileLogger = new FileLogger(getTimeProvider(), logDirectory, ".log");

        // `getConfiguration` turns any exception from reading into `Absent`, so construction
        // continues with the placeholder token instead of failing.
        configuration = getConfiguration().orElse(new PlotConfiguration("NO TOKEN PROVIDED"));
        // `isDebugMode` reads the configuration again. If that read fails, the static debug flag
        // comes from whether the test package is installed rather than from this placeholder
        // configuration.
        PlotUtil.debugMode = isDebugMode();
        debugTrace = new GeofenceTrace(PlotUtil.isDebuggable(this.context));

        // No field initializer sets `lifecycleTracker`, so inside the constructor this check
        // always passes and a tracker is always created. `getNotificationService` repeats the null
        // check for the case where the public field has been cleared.
        if (lifecycleTracker == null) {
            lifecycleTracker = new ActivityLifecycleTracker(this.context);
        }
    }

    /**
     * Returns the shared marker object and guarantees that `initializeServices` has completed
     * once. The null check on `context` throws `NullPointerException` before any state changes.
     */
    public static AbstractPlotBase ensureSecondary(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }

        // Runs first so that `instance` is non-null before `instance.initializeServices()` is
        // called below.
        initialize(context);
        synchronized (secondaryLock) {
            // Only the first caller to get past this check runs `initializeServices`. If that call
            // throws, `secondaryInstance` stays null and the next call runs it again.
            if (secondaryInstance == null) {
                instance.initializeServices();
                // An anonymous subclass with an empty body; callers get the same object on every
                // later call.
                secondaryInstance = new AbstractPlotBase() {

                };
            }
        }

        return secondaryInstance;
    }

    /**
     * Returns a factory whose `createEngine` builds the plugin interface once and sends it one
     * initialization intent. It calls `initialize` so that `ServiceRegistry.instance` exists when
     * `createEngine` runs, but it does not run `initializeServices`.
     */
    public static EngineFactory getFactory(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }

        if (factory == null) {
            initialize(context);
            factory = new EngineFactory() {
                @Override
                public Engine createEngine(PlotConfiguration configuration) {
                    ServiceRegistry registry = ServiceRegistry.instance;
                    if (registry.pluginInterface == null) {
                        // Built with the settings from `getPluginSettings`, the application
                        // context and the configuration's debug flag.
                        PlotInterfaceImpl plotInterface = new PlotInterfaceImpl(registry.getPluginSettings(), registry.context, configuration.isDebug());
                        registry.pluginInterface = plotInterface;
                        Intent pluginInitIntent = plotInterface.createIntent();

                        // pass some additional setup options to plugin interface intent
                        Bundle extra = new Bundle();

                        // The public token is put into the bundle only when the configuration has
                        // one. With a null token, the "public_token" key is simply absent from the
                        // extras.
                        if (configuration.getPublicToken() != null) {
                            extra.putString("public_token", configuration.getPublicToken());
                        }

                        // The boolean and string options are copied one-to-one from the
                        // configuration into the bundle under fixed keys. The receiving side reads
                        // them by these exact key strings, so renaming a key here breaks that
                        // lookup.
                        extra.putBoolean("enable_on_first_run", configuration.getEnableOnFirstRun());
                        extra.putBoolean("add_main_activity_to_back_stack", configuration.isAddMainActivityToBackStack());
                        extra.putBoolean("enable_combined_monitoring", configuration.isEnableCombinedMonitoring());
                        extra.putString("show_sticky_notification", configuration.getShowOnGoingNotification());
                        extra.putString("sticky_notification_text", configuration.getOnGoingNotificationText());

                        extra.putBoolean("enable_transition_recognition", configuration.isEnableTransitionRecognition());
                        extra.putStringArrayList("transition_recognition_activities", configuration.getTransitionRecognitionActivities());

                        // no stored service state yet: start from the configured first run value
                        if (((ServiceSettings) plotInterface.settings).isServiceEnabled().isAbsent()) {
                            // Only when no service-enabled value is stored yet. In that case the
                            // running state starts from the configuration's `getEnableOnFirstRun`;
                            // once a value is stored, that value is kept. The cast works because
                            // `getPluginSettings` always builds a `ServiceSettings`.
                            plotInterface.serviceRunningState = new Present<>(configuration.getEnableOnFirstRun());
                        }

                        // The whole bundle travels as a single extra named "keys" on the intent
                        // that the plugin interface created.
                        pluginInitIntent.putExtra("keys", extra);
                        // Sent through `PlotUtil.sendInternal` with the "BasicPlotInterface" tag,
                        // after all extras are in place.
                        PlotUtil.sendInternal("BasicPlotInterface", plotInterface.context, pluginInitIntent);
                    }

                    return registry.pluginInterface;
                }
            };
        }

        return factory;
    }

    /**
     * Creates the singleton from the first context it receives. Later calls, including calls with
     * a different context, leave the existing registry unchanged.
     */
    public static void initialize(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new ServiceRegistry(context);
            }
        }
    }

    /**
     * Builds the platform-specific location components once and registers their broadcast
     * observers. It reads `preferences`, `taskRunner`, `notificationStore`, `locationHistory`,
     * `cooldownStore`, `regionStateStore` and `databaseHelper` directly, so `initializeServices`
     * has to set those first. Whatever those fields hold at the first call is what gets captured.
     */
    public final LocationComponents getLocationComponents() {
        if (locationComponents == null) {
            UtcClock clock = getTimeProvider();

            if (alarmScheduler == null) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmScheduler = new AlarmScheduler(alarmManager, getTimeProvider());
            }

            AlarmScheduler scheduler = alarmScheduler;
            ContextProvider contextHelper = getAppContextHelper();
            Preferences settings = preferences;
            TaskRunner runner = taskRunner;

            // With emulator testing enabled, the filter's last argument becomes
            // `Integer.MAX_VALUE`; otherwise it is 180000.
            int maxBatchSize = configuration.isEmulatorTesting() ? Integer.MAX_VALUE : 180000;

            if (locationFilter == null) {
                locationFilter = new LocationFilter(getTimeProvider(), false, 100, maxBatchSize);
            }

            LocationFilter filter = locationFilter;

            if (fallbackLocationConfig == null) {
                LocationHistory history = locationHistory;
                NotificationStore store = notificationStore;
                // `deviceState` is created lazily here and in `getSyncService`. Whichever runs
                // first creates it, and both share the same object afterwards.
                if (deviceState == null) {
                    deviceState = new DeviceState(context);
                }
                // The trailing constants are passed positionally; their meaning and units are
                // defined by `FallbackLocationConfig`.
                fallbackLocationConfig = new FallbackLocationConfig(
                        context,
                        history,
                        store,
                        deviceState,
                        cooldownStore,
                        getTimeProvider(),
                        regionStateStore,
                        5000,
                        600000,
                        50.0,
                        2000.0,
                        1.5);
            }
            FallbackLocationConfig fallbackConfig = fallbackLocationConfig;

            if (permissionChecker == null) {
                // The same lazy `FeatureGate` creation appears in `getGeofenceMatchService`, so
                // all components share one permission checker.
                permissionChecker = new FeatureGate(context);
            }

            PermissionChecker featureChecker = permissionChecker;
            GeofenceTrace trace = debugTrace;
            TriggerContextStore tracker = getContextTracker();

            // Collects every shared dependency into one config object. The selected implementation
            // below picks the fields it needs: the Play Services and HMS factories use the beacon
            // interval, while `LocationModule` uses the scheduler config, test-location flag and
            // timeout.
            LocationTriggerConfig componentsConfig = new LocationTriggerConfig(
                    context, clock, scheduler, contextHelper, settings, runner, filter, fallbackConfig, featureChecker, trace,
                    tracker, false, 15, 2000);

            Optional<PlotConfiguration> config = getConfiguration();
            // True only when a configuration reads successfully and asks for fallback. An
            // unreadable configuration counts as not using fallback, so framework detection still
            // runs.
            boolean usingFallback = !config.isAbsent() && config.get().usingFallback();

            // Google Play Services is used only when all its classes are present and the service is usable
            boolean googleServicesAvailable = false;
            if (!usingFallback) {
                boolean dependenciesPresent = true;
                // Each `Class.forName` throws if its class is missing from the app. Any single
                // missing class sets `dependenciesPresent` to false and skips the availability
                // check below.
                try {
                    Class.forName("androidx.work.WorkManager");
                    Class.forName("com.google.android.gms.common.api.GoogleApiClient");
                    Class.forName("com.google.android.gms.location.LocationServices");
                    Class.forName("com.google.android.gms.nearby.Nearby");
                    Class.forName("com.google.android.gms.awareness.FenceClient");
                } catch (ClassNotFoundException e) {
                    dependenciesPresent = false;
                }
                if (dependenciesPresent) {
                    int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(componentsConfig.context);
                    // SUCCESS, SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_UPDATING are all
                    // treated as usable. For example, with no fallback configured, all five
                    // classes found and a status of SERVICE_UPDATING, the Play Services factory is
                    // chosen; any other status falls through to the HMS check.
                    googleServicesAvailable = status == ConnectionResult.SUCCESS || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                            || status == ConnectionResult.SERVICE_UPDATING;
                }
            }

            LocationComponents components;
            if (googleServicesAvailable) {
                PlotUtil.logDebug(componentsConfig.context, Absent.INSTANCE, "FrameworkDetection", "Using Google Play Services");
                components = new MonitoringServiceFactory(componentsConfig.context, componentsConfig.taskRunner,
                        componentsConfig.settings, componentsConfig.clock, componentsConfig.filter, componentsConfig.trace,
                        componentsConfig.permissionChecker, componentsConfig.contextStore, componentsConfig.beaconIntervalMillis);
            } else if (!usingFallback && componentsConfig.isHuaweiServicesAvailable()) {
                PlotUtil.logDebug(componentsConfig.context, Absent.INSTANCE, "FrameworkDetection", "Using HMS Services");
                components = new ComponentFactory(componentsConfig.context, componentsConfig.taskRunner,
                        componentsConfig.settings, componentsConfig.clock, componentsConfig.filter, componentsConfig.trace,
                        componentsConfig.permissionChecker, componentsConfig.contextStore, componentsConfig.beaconIntervalMillis);
            } else {
                PlotUtil.logError(componentsConfig.context, "FrameworkDetection",
                        "Google Play Service dependencies unavailable. Some features are unavailable in fallback mode. Check the integration guide for more information.");
                components = new LocationModule(componentsConfig.context, componentsConfig.clock,
                        componentsConfig.alarmScheduler, componentsConfig.contextProvider, componentsConfig.settings,
                        componentsConfig.filter, componentsConfig.taskRunner, componentsConfig.schedulerConfig,
                        componentsConfig.permissionChecker, componentsConfig.contextStore, componentsConfig.useTestLocation,
                        componentsConfig.locationTimeoutSeconds);
            }

            locationComponents = components;
            // Each observer returned for `databaseHelper` is registered by its actions, so
            // broadcasts for those actions route to these location observers.
            for (ReceiverRegistry handler : components.getObservers(databaseHelper)) {
                registerHandler(handler);
            }
        }

        return locationComponents;
    }

    /**
     * Each call reads the configuration again through `PlotUtil.readConfiguration`. Any exception,
     * of any type, yields `Absent.INSTANCE`. The unchecked suppression covers returning the raw
     * `Absent` as a typed `Optional`.
     */
    @SuppressWarnings("unchecked")
    public final Optional<PlotConfiguration> getConfiguration() {
        try {
            PlotConfiguration config = PlotUtil.readConfiguration(context);
            return new Present<>(config);
        } catch (Exception e) {
            return Absent.INSTANCE;
        }
    }

    /**
     * Builds the geofence match service and wires it as the listener of the region monitor, the
     * push handler, the trigger handler, the transition handler and the status store. On a first
     * build, the chain has to be entered from `getBeaconService`, as `initializeServices` does.
     * The nested `getBeaconService` call below then finds `notificationFilter` already set and
     * builds the beacon service. If this method is entered first instead, the nested call builds
     * the filter, finds `beaconService` still null and throws.
     */
    public final GeofenceMatchService getGeofenceMatchService() {
        if (geofenceMatchService == null) {
            RegionMonitor geofenceMonitor = getLocationComponents().createCallback(databaseHelper);
            Optional<PushHandler> locationUpdates = getLocationComponents().getPushHandler();

            if (geofenceMatcher == null) {
                // Built with the matching service, the 200.0F constant, the trace, the match
                // runner and the status store. It is stored in a field so `getBeaconService` and
                // later calls reuse it.
                geofenceMatcher = new GeofenceMatcher(notificationStore, regionStateStore, preferences, getMatchingService(), 200.0F,
                        debugTrace, getMatchRunner(), getStatusStore(), context);
            }
            GeofenceMatcher trigger = geofenceMatcher;

            LocationRequester requester = getLocationRequester();

            if (locationSource == null) {
                locationSource = getLocationComponents().getSource();
            }
            LocationSource source = locationSource;
            RegionStateStore regionStore = regionStateStore;

            if (triggerDependencies == null) {
                if (locationSource == null) {
                    locationSource = getLocationComponents().getSource();
                }
                triggerDependencies = new TriggerDependencies(getTimeProvider(), locationSource, regionStateStore);
            }
            TriggerDependencies schedulerDependencies = triggerDependencies;

            // The cast holds because `getSyncService` builds a `SyncCoordinator` whenever it
            // creates the service itself.
            SyncCoordinator sync = (SyncCoordinator) getSyncService();
            Preferences settings = preferences;
            UtcClock clock = getTimeProvider();
            EventStore events = eventStore;
            LocationHistory history = locationHistory;

            if (deviceIdProvider == null) {
                deviceIdProvider = new DeviceIdProvider(getRequestMapper(), preferences);
            }
            DeviceIdProvider idProvider = deviceIdProvider;
            SlcTrigger triggerReceiver = getLocationComponents().getTriggerHandler(databaseHelper);

            if (permissionChecker == null) {
                permissionChecker = new FeatureGate(context);
            }
            PermissionChecker featureChecker = permissionChecker;

            TaskRunner runner = taskRunner;
            GeofenceTrace trace = debugTrace;
            MatchRunner runnerForMatches = matchRunner;
            TriggerContextStore tracker = getContextTracker();
            TransitionHandler transitionSource = getLocationComponents().getTransitionHandler();
            StatusStore store = getStatusStore();

            // The field is assigned inside the call argument, before `registerHandler` runs and
            // before the composite observer is built. This is what lets the later
            // `getGeofenceMatchService` call return this instance instead of recursing into
            // another build.
            registerHandler(geofenceMatchService = new GeofenceMatchService(trigger, geofenceMonitor, requester, source, regionStore,
                    schedulerDependencies, sync, settings, clock, events, history, locationUpdates, idProvider, triggerReceiver,
                    featureChecker, runner, context, 5000, 5000, trace, runnerForMatches, tracker, transitionSource, store));

            // A push handler exists only for some location components. When the `Optional` is
            // absent, no receiver is set.
            if (!locationUpdates.isAbsent()) {
                locationUpdates.get().setReceiver(geofenceMatchService);
            }

            LocationSource observedSource = locationSource;
            if (locationObserver == null) {
                // Holds exactly three observers in this order: beacon service, geofence service,
                // heartbeat reporter. The composite wraps the array as a fixed-size list.
                LocationObserver[] observers = new LocationObserver[3];
                observers[0] = getBeaconService();
                observers[1] = getGeofenceMatchService();

                if (heartbeatReporter == null) {
                    EventStore heartbeatEvents = eventStore;
                    UtcClock heartbeatClock = getTimeProvider();

                    if (notificationManagerCompat == null) {
                        // If `NotificationManagerCompat.from` throws, the error is logged and the
                        // heartbeat reporter receives a null compat instead of construction
                        // failing.
                        try {
                            notificationManagerCompat = NotificationManagerCompat.from(context);
                        } catch (Exception e) {
                            Log.e("PLOT", "Failed to instantiate NotificationManagerCompact", e);
                        }
                    }

                    NotificationManagerCompat compat = notificationManagerCompat;
                    Preferences heartbeatSettings = preferences;
                    // Reads the `locationComponents` field directly; `getLocationComponents`
                    // already ran at the start of this method, so the field is set.
                    LocationStateSource stateSource = locationComponents.getStateSource();
                    heartbeatReporter = new HeartbeatReporter(heartbeatEvents, heartbeatClock, compat, heartbeatSettings, stateSource, context);
                }
                observers[2] = heartbeatReporter;

                List<LocationObserver> resultListenerList = Arrays.asList(observers);
                locationObserver = new LocationObserver.CompositeObserver(resultListenerList);
            }
            LocationObserver composite = locationObserver;

            if (composite == null) {
                throw null;
            }
            // From here on, location results from the source go to all three observers in the
            // composite.
            observedSource.listener = composite;

            SlcTrigger locationClient = getLocationComponents().getTriggerHandler(databaseHelper);
            GeofenceMatchService proxyListener = geofenceMatchService;

            if (proxyListener == null) {
                throw null;
            }

            // Events from the trigger handler go to the geofence match service.
            locationClient.sink = proxyListener;
            geofenceMonitor.setListener(proxyListener);

            StatusStore holder = statusStore;
            GeofenceMatchService matchService = geofenceMatchService;

            // `getStatusStore` already ran earlier in this method, so `holder` is the registered
            // store that receives the geofence service.
            if (holder == null) {
                throw null;
            }

            holder.geofenceService = new Present<>(matchService);

            getLocationComponents().getTransitionHandler().setListener(geofenceMatchService);
        }

        return geofenceMatchService;
    }

    /**
     * Wraps the platform requester in a `CachingLocationProvider`. The delegate is registered as a
     * broadcast handler only when it also implements `ReceiverRegistry`.
     */
    public final LocationRequester getLocationRequester() {
        if (locationRequester == null) {
            LocationRequester delegate = getLocationComponents().getRequester();
            if (delegate instanceof ReceiverRegistry) {
                registerHandler((ReceiverRegistry) delegate);
            }

            locationRequester = new CachingLocationProvider(getTimeProvider(), delegate, preferences, context);
        }

        return locationRequester;
    }

    /**
     * Builds the shared matching service on first use. It reads `notificationStore`,
     * `regionStateStore`, `openedNotifications`, `sentNotificationStore`, `preferences`,
     * `eventStore`, `cooldownStore` and `segmentationHistoryWriter` directly, so it has to run
     * after `initializeServices` has created them.
     */
    public final CommonMatchingService getMatchingService() {
        if (matchingService == null) {
            Options mapper = getRequestMapper();
            NotificationStore store = notificationStore;
            RegionStateStore regionStore = regionStateStore;
            OpenedNotifications opened = openedNotifications;
            SentNotificationStore sent = sentNotificationStore;

            // The launch request and the app link launcher share one `ActivityLauncher`, created
            // by whichever of the two blocks runs first.
            if (activityLaunchRequest == null) {
                if (activityLauncher == null) {
                    activityLauncher = new ActivityLauncher(context, preferences);
                }
                activityLaunchRequest = new ActivityLaunchRequest(activityLauncher, context);
            }
            ActivityLaunchRequest launchRequest = activityLaunchRequest;

            if (appLinkLauncher == null) {
                if (activityLauncher == null) {
                    activityLauncher = new ActivityLauncher(context, preferences);
                }
                appLinkLauncher = new AppLinkLauncher(context, activityLauncher);
            }
            AppLinkLauncher linkLauncher = appLinkLauncher;

            if (notificationPoster == null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification poster also gets the context helper and the notification
                // factory that the matching service receives.
                notificationPoster = new NotificationIntentFactory(context, notificationManager, getAppContextHelper(), FilterableNotification.FACTORY);
            }
            NotificationPoster poster = notificationPoster;

            UtcClock clock = getTimeProvider();
            Preferences settings = preferences;
            EventStore events = eventStore;
            DeviceInfo info = getDeviceInfo();
            app.logging.core.CooldownStore cooldowns = cooldownStore;
            NotificationFactorySource notificationFactory = FilterableNotification.FACTORY;
            GeotriggerFactorySource geotriggerFactory = Geotrigger.FACTORY;
            EventTracker overrides = PlotSingleton.getInstance(context);
            SegmentationHistoryWriter historyWriter = segmentationHistoryWriter;
            MatchRunner runner = getMatchRunner();
            TriggerContextStore tracker = getContextTracker();
            LocationRequester requester = getLocationRequester();

            // As with the geofence service, the field is assigned inside the argument before
            // `registerHandler` runs. A getter called afterwards therefore sees the cached
            // service.
            registerHandler(matchingService = new CommonMatchingService(mapper, store, regionStore, opened, sent, launchRequest,
                    linkLauncher, poster, clock, settings, events, info, cooldowns, notificationFactory, geotriggerFactory,
                    overrides, context, historyWriter, runner, tracker, requester));
        }

        return matchingService;
    }

    /**
     * Builds the sync coordinator on first use, together with the API client it uploads through.
     */
    public final CallbackContract getSyncService() {
        if (syncService == null) {
            // Beacon support is passed on as true when the location components expose a trigger
            // registry, and false when that `Optional` is absent.
            boolean hasBeaconMonitor = !getLocationComponents().getRegistry().isAbsent();
            TaskRunner runner = taskRunner;
            EventStore events = eventStore;

            if (apiClient == null) {
                if (httpEngine == null) {
                    // The HTTP engine is created once with the constants 20 and 10, the library
                    // version string, a fixed vendor string and the debug trace.
                    httpEngine = new HttpClient(context, 20, 10, Plot.VERSION, "ExampleVendor", debugTrace);
                }
                HttpEngine engine = httpEngine;
                UtcClock apiClock = getTimeProvider();
                if (deviceIdProvider == null) {
                    deviceIdProvider = new DeviceIdProvider(getRequestMapper(), preferences);
                }
                // The configuration may point the client at another backend, such as a local stand-in.
                String baseUrl = configuration.getApiBaseUrl() != null ? configuration.getApiBaseUrl() : "https://client-api.example/v2/client";
                // The uploader shares the `DeviceIdProvider` that `getGeofenceMatchService` would
                // otherwise create, so both use the same device identity.
                apiClient = new EventUploader(engine, apiClock, deviceIdProvider, baseUrl, debugTrace);
            }
            ApiClient client = apiClient;

            UtcClock clock = getTimeProvider();
            Preferences settings = preferences;
            BeaconParser parser = beaconParser;
            GeohashReader reader = geohashReader;
            Callbacks notifications = getNotificationService();

            if (validator == null) {
                validator = new Validator.Default();
            }
            Validator syncValidator = validator;

            if (deviceState == null) {
                deviceState = new DeviceState(context);
            }
            DeviceState state = deviceState;

            if (contextHolder == null) {
                contextHolder = new ContextHolder(context);
            }
            ContextHolder holder = contextHolder;
            GeofenceTrace trace = debugTrace;
            MatchRunner matches = getMatchRunner();

            // The numeric arguments from 300 through 30 are passed positionally, and their units
            // belong to `SyncCoordinator`. Changing their order changes which setting each value
            // feeds.
            syncService = new SyncCoordinator(runner, events, client, clock, settings, parser, reader, notifications,
                    syncValidator, hasBeaconMonitor, 300, 7200, 180, 0.7F, 100, 30, context, state, holder, trace, matches);
        }

        return syncService;
    }

    /**
     * Matching runs with debug behaviour when the configuration says so or when the
     * PlotUtil.isDebuggable check on the context is true.
     */
    public final MatchRunner getMatchRunner() {
        if (matchRunner == null) {
            // Reads `notificationStatusRepository`, `notificationStore`, `sentNotificationStore`,
            // `taskRunner` and `regionStateStore` directly, so these need to be set by
            // `initializeServices` before the first call.
            matchRunner = new MatchRunner(notificationStatusRepository, preferences, notificationStore, sentNotificationStore,
                    getTimeProvider(), taskRunner, context, regionStateStore, isDebugMode() || PlotUtil.isDebuggable(context));
        }

        return matchRunner;
    }

    public final ContextProvider getAppContextHelper() {
        if (appContextHelper == null) {
            appContextHelper = new ContextProvider(context);
        }

        return appContextHelper;
    }

    public final DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            // `context` already holds the application context, so this call returns the same
            // context again.
            deviceInfo = new AppInfoProvider(context.getApplicationContext());
        }
        return deviceInfo;
    }

    /**
     * The value 180000 is passed as the context tracker's window. The unit is defined by
     * TriggerContextStore.
     */
    public final TriggerContextStore getContextTracker() {
        if (contextTracker == null) {
            // `eventStore` is read directly, so the tracker gets whatever that field holds at the
            // first call.
            contextTracker = new TriggerContextStore(getTimeProvider(), eventStore, context, 180000);
        }

        return contextTracker;
    }

    public final PluginSettings getPluginSettings() {
        if (pluginSettings == null) {
            // The name "_plotSettings" matches the one given to `SettingsStore` in
            // `initializeServices`. The factory's `createEngine` casts the result to
            // `ServiceSettings`.
            pluginSettings = new ServiceSettings(context, "_plotSettings");
        }
        return pluginSettings;
    }

    public final Notifier getNotifier() {
        if (notifier == null) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The sticky notification manager shares the context helper used by the notification
            // poster and the location components.
            notifier = new StickyNotificationManager(context, getAppContextHelper(), notificationManager);
        }
        return notifier;
    }

    /**
     * Builds the notification service manager on first use and registers it, so broadcasts for its
     * actions reach it.
     */
    public final Callbacks getNotificationService() {
        if (notificationService == null) {
            Notifier notificationNotifier = getNotifier();
            TaskRunner runner = taskRunner;
            PluginSettings settings = getPluginSettings();
            Preferences servicePreferences = preferences;
            if (lifecycleTracker == null) {
                lifecycleTracker = new ActivityLifecycleTracker(context);
            }
            NotificationServiceManager manager = new NotificationServiceManager(context, notificationNotifier, settings,
                    runner, servicePreferences, lifecycleTracker);
            notificationService = manager;
            registerHandler(manager);
        }
        return notificationService;
    }

    public final Options getRequestMapper() {
        if (requestMapper == null) {
            requestMapper = new Options();
        }

        return requestMapper;
    }

    /**
     * Runs the full setup once per process through `ensureSecondary`. Order matters here: the
     * database and stores come first, then the task runner and the logger, then
     * `notificationStore`. Only after that do the getters run that read these fields directly.
     */
    public final void initializeServices() {
        // Opens the "_plot" database at version 29. Every store and repository below is built on
        // this one helper.
        databaseHelper = new DatabaseHelper(context, "_plot", 29, false);
        SettingsStore settingsStore = new SettingsStore(databaseHelper, getPluginSettings(), context, "_plotSettings");
        preferences = settingsStore;
        // The event store depends on the settings store, so `preferences` has to be assigned
        // first. The constants 30 and 2000 are passed positionally.
        eventStore = new SqlEventStore(databaseHelper, 30, 2000, settingsStore, getRequestMapper());
        openedNotifications = new NotificationsOpenedStore(databaseHelper, 600L);
        regionStateStore = new RegionStateStore(getTimeProvider(), databaseHelper);
        locationHistory = new LocationHistory(databaseHelper, getTimeProvider(), 5, 10);
        // Migrations are appended to the helper's list in this order. Each
        // `RecreateTableMigration` carries a tag, a table name, a CREATE TABLE IF NOT EXISTS
        // statement and a number: 24 for all tables except polygon, which uses 22.
        databaseHelper.migrations.add(new RecreateTableMigration("h", "cooldown_group", "CREATE TABLE IF NOT EXISTS cooldown_group (id varchar(32) NOT NULL, value integer(10) NOT NULL, PRIMARY KEY (id))", 24));
        databaseHelper.migrations.add(new RecreateTableMigration("d", "campaign", "CREATE TABLE IF NOT EXISTS campaign (id INTEGER NOT NULL PRIMARY KEY, server_id varchar(32) NOT NULL , message varchar(255), handler_type integer(1), data varchar(255), trigger_on_exit boolean, dwelling_minutes integer(5), experiment_id varchar(32), experiment_message_id integer(1), campaign_start_timestamp timestamp, campaign_end_timestamp timestamp, ignore_app_cooldown integer(1));", 24));
        // The segmentation, timespan, custom-region-field and trigger-property tables declare
        // foreign keys to `campaign` or `notification` with ON DELETE Cascade. Deleting a parent
        // row removes its dependent rows as well.
        databaseHelper.migrations.add(new RecreateTableMigration(SegmentationPropertyTable.TAG, "segmentation_property", "CREATE TABLE IF NOT EXISTS segmentation_property (campaignid integer(6) NOT NULL, \"key\" varchar(255), value varchar(255), property_type integer(1), operator integer(1), interval integer(10), occurrences integer(5), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)", 24));
        databaseHelper.migrations.add(new SegmentationPropertySchema());
        databaseHelper.migrations.add(new RecreateTableMigration("h0", "timespan", "CREATE TABLE IF NOT EXISTS timespan (campaignid integer(6) NOT NULL, \"startTimestamp\" integer(12), \"endTimestamp\" integer(12), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)", 24));
        databaseHelper.migrations.add(new TimespanIndexMigration());
        databaseHelper.migrations.add(new RecreateTableMigration("r", "geohash", "CREATE TABLE IF NOT EXISTS geohash (id INTEGER NOT NULL PRIMARY KEY, version INTEGER NOT NULL, value varchar NOT NULL);\n", 24));
        databaseHelper.migrations.add(new NotificationSchema());
        databaseHelper.migrations.add(new GeohashNotificationSchema());
        databaseHelper.migrations.add(new RecreateTableMigration("CustomRegionFields", "custom_region_fields", "CREATE TABLE IF NOT EXISTS custom_region_fields (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)", 24));
        databaseHelper.migrations.add(new CustomRegionFieldsIndexMigration());
        databaseHelper.migrations.add(new RecreateTableMigration("TriggerProperties", "trigger_properties", "CREATE TABLE IF NOT EXISTS trigger_properties (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)", 24));
        databaseHelper.migrations.add(new TriggerPropertiesIndexMigration());
        databaseHelper.migrations.add(new RecreateTableMigration("f0", "notification_segmentation_history", "CREATE TABLE IF NOT EXISTS notification_segmentation_history ( segmentation_id TEXT NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(segmentation_id, timestamp))", 24));
        databaseHelper.migrations.add(new RecreateTableMigration("PolygonDao", "polygon", "CREATE TABLE IF NOT EXISTS polygon (id INTEGER NOT NULL PRIMARY KEY, notification_internal_id integer NOT NULL, latitude real, longitude real, match_range integer);", 22));
        contextualPageRepository = new ContextualPageRepository(databaseHelper);
        notificationStatusRepository = new NotificationStatusRepository(databaseHelper);
        beaconParser = new BeaconParser(databaseHelper, preferences);
        sentNotificationStore = new SentNotificationDao(databaseHelper);
        cooldownStore = new CooldownRepository(databaseHelper);
        geohashReader = new GeohashReader(databaseHelper);
        TaskExecutor executor = new TaskExecutor(databaseHelper, context);
        // `taskRunner` is null until this point. `getLocationComponents` and the other getters
        // capture it, so none of them may run earlier in this method.
        taskRunner = executor;
        // adds the event logger to the composite logger now that the executor exists
        CompositeLogger logger = compositeLogger;
        EventLogger eventLogger = new EventLogger(eventStore, taskRunner, getTimeProvider());
        // Copies the current loggers and appends the `EventLogger`, then replaces the list
        // reference. The composite ends with three loggers: `PlotLogger`, `CrashReporter` and the
        // event logger.
        ArrayList<Logger> loggers = new ArrayList<>(logger.loggers);
        loggers.add(eventLogger);
        logger.loggers = loggers;

        SystemEventReceiver receiver = new SystemEventReceiver();
        boolean registerReceiver;
        try {
            // The receiver is registered only when both the app's target SDK and the device's SDK
            // are at least Android O. For example, target SDK 25 on an Android 9 device means no
            // registration. Any exception while reading the application info also means no
            // registration.
            registerReceiver = context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        } catch (Exception e) {
            registerReceiver = false;
        }
        if (registerReceiver) {
            IntentFilter filters = new IntentFilter();
            filters.addAction(Intent.ACTION_POWER_CONNECTED);
            filters.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            // The runtime receiver listens for power-connected and airplane-mode-changed
            // broadcasts.
            context.registerReceiver(receiver, filters);
        }

        UtcClock storeClock = getTimeProvider();
        DatabaseHelper storeDatabase = databaseHelper;
        Preferences storePreferences = preferences;
        if (conditionEvaluator == null) {
            UtcClock evaluatorClock = getTimeProvider();
            if (segmentationHistoryWriter == null) {
                segmentationHistoryWriter = new SegmentationHistoryWriter(databaseHelper);
            }
            // The evaluator and the matching service share one `SegmentationHistoryWriter`,
            // created here if it does not exist yet.
            conditionEvaluator = new ConditionEvaluator(evaluatorClock, segmentationHistoryWriter);
        }
        // `notificationStore` has to exist before `getMatchingService` and
        // `getLocationComponents`, which capture this field when they are built.
        notificationStore = new NotificationStore(storeClock, storeDatabase, storePreferences, conditionEvaluator);
        matchingService = getMatchingService();
        // The matching service's requester has usually built the components already; in that case
        // this call just returns the cached value.
        getLocationComponents();

        if (settingsService == null) {
            UtcClock serviceClock = getTimeProvider();
            EventStore events = eventStore;

            if (statusReporter == null) {
                LocationStateSource stateSource = getLocationComponents().getStateSource();
                DeviceInfo info = getDeviceInfo();
                Preferences reporterPreferences = preferences;
                UtcClock reporterClock = getTimeProvider();
                // The reporter and the log exporter both take the location priority and state
                // source from the components built above.
                Optional<Integer> priority = getLocationComponents().getPriority();
                statusReporter = new MatchConfig(events, stateSource, info, reporterPreferences, reporterClock, Plot.VERSION, priority);
            }
            MatchConfig reporter = statusReporter;
            EventTracker overrides = PlotSingleton.getInstance(context);
            Preferences servicePreferences = preferences;

            if (logExporter == null) {
                logExporter = new LogExporter(getTimeProvider(), getDeviceInfo(), getLocationComponents().getStateSource(),
                        preferences, context, logDirectory, ".log", getLocationComponents().getPriority());
            }
            LogExporter exporter = logExporter;
            Notifier serviceNotifier = getNotifier();
            Callbacks notifications = getNotificationService();
            TriggerContextStore tracker = getContextTracker();

            // Registered like the other handlers. The trailing 100 and false are passed
            // positionally to `SettingsService`.
            registerHandler(settingsService = new SettingsService(context, serviceClock, events, reporter, overrides,
                    servicePreferences, exporter, serviceNotifier, notifications, tracker, 100, false));

            SettingsService appWatcher = settingsService;
            if (foregroundListener == null) {
                // `getBeaconService` has to run before `getGeofenceMatchService` so that the
                // beacon service is built inside the geofence build. The second call then returns
                // the cached geofence service.
                BeaconService campaignTrigger = getBeaconService();
                GeofenceMatchService geofenceTrigger = getGeofenceMatchService();

                if (externalRegionTrigger == null) {
                    UtcClock triggerClock = getTimeProvider();
                    if (validator == null) {
                        validator = new Validator.Default();
                    }
                    Validator triggerValidator = validator;
                    if (externalRegionTrigger == null) {
                        // At this point `externalRegionTrigger` is null, so a new `BeaconFilter`
                        // is built here and handed to the external region trigger.
                        beaconFilter = new BeaconFilter(notificationStore, regionStateStore, getStatusStore(),
                                getMatchingService(), context, PlotSingleton.getInstance(context));
                    }
                    BeaconFilter filter = beaconFilter;
                    TriggerContextStore triggerTracker = getContextTracker();
                    LocationRequester requester = getLocationRequester();
                    StatusStore triggerStatus = getStatusStore();
                    Preferences triggerPreferences = preferences;
                    registerHandler(externalRegionTrigger = new ExternalRegionTrigger(triggerClock, triggerValidator, filter,
                            triggerTracker, requester, triggerStatus, triggerPreferences, context));
                }

                // The foreground listener sends each event to the beacon service, the geofence
                // match service and the external region trigger, in that order.
                List<BeaconListener> listeners = Arrays.asList(new BeaconListener[]{campaignTrigger, geofenceTrigger, externalRegionTrigger});
                foregroundListener = new BeaconListener.Composite(listeners);
            }
            // Runs only when this block builds the settings service, so the foreground handler is
            // attached exactly once.
            appWatcher.foregroundHandler = foregroundListener;
        }

        if (attributionEventHandler == null) {
            // The attribution handler is registered for its broadcast actions and shares the
            // context tracker and the location requester.
            registerHandler(attributionEventHandler = new AttributionEventHandler(context, eventStore, getContextTracker(),
                    getLocationRequester(), getTimeProvider(), preferences));
        }

        if (nearestNotificationsHandler == null) {
            NotificationStore store = notificationStore;
            Preferences handlerPreferences = preferences;
            NotificationFactorySource notificationFactory = FilterableNotification.FACTORY;
            GeotriggerFactorySource geotriggerFactory = Geotrigger.FACTORY;
            SentNotificationStore sent = sentNotificationStore;
            LocationRequester requester = getLocationRequester();
            RegionStateStore regionStore = regionStateStore;
            PlotSingleton.getInstance(context);
            // Stored and registered in one expression, as with the other handlers.
            registerHandler(nearestNotificationsHandler = new NearestNotificationsHandler(context, store, handlerPreferences,
                    notificationFactory, geotriggerFactory, sent, requester, regionStore));
        }
        // When the settings block above has run, each of these calls returns an already cached
        // object. If that block was skipped, these calls build whatever is still missing.
        getSyncService();
        getMatchingService();
        getStatusStore();
        getGeofenceMatchService();
        getNotificationService();
    }

    /**
     * The configuration's debug flag is used when a configuration is available. Otherwise the
     * decision falls back to the PlotUtil.isPackageInstalled check with the named package.
     */
    public final boolean isDebugMode() {
        Optional<PlotConfiguration> config = getConfiguration();

        if (config.isAbsent()) {
            return PlotUtil.isPackageInstalled(context, "com.calravik.retail.android.testapp");
        }

        return config.get().isDebug();
    }

    /**
     * Built once with the constant 900 and registered as a broadcast handler;
     * `getGeofenceMatchService` later gives it the geofence service.
     */
    public final StatusStore getStatusStore() {
        if (statusStore == null) {
            registerHandler(statusStore = new StatusStore(context, contextualPageRepository,
                    getTimeProvider(), 900, getContextTracker(), eventStore));
        }
        return statusStore;
    }

    /**
     * Every component receives this one `UtcClock`, so all timestamps come from the same provider.
     */
    public final UtcClock getTimeProvider() {
        if (timeProvider == null) {
            timeProvider = new UtcClock();
        }

        return timeProvider;
    }

    /**
     * Builds the beacon service and links it with the geofence service. When the filter is new,
     * this method first triggers the geofence build, and that build creates `beaconService`
     * through a nested call to this method.
     */
    public final BeaconService getBeaconService() {
        if (beaconService == null) {
            Optional<TriggerRegistry> beaconMonitor = getLocationComponents().getRegistry();
            Preferences settings = preferences;
            if (notificationFilter == null) {
                notificationFilter = new NotificationFilter(notificationStore, regionStateStore, getMatchingService(), context,
                        getStatusStore(), debugTrace, getMatchRunner());
                GeofenceMatchService setter = getGeofenceMatchService();
                BeaconService notificationResponder = beaconService;

                if (notificationResponder == null) {
                    // This throws a `NullPointerException` when the nested build did not create
                    // the beacon service. That happens when the geofence service was already built
                    // before this method ran.
                    throw null;
                }

                setter.beaconService = notificationResponder;
            }
            // Building the geofence service above already built the beacon service: keep that one.
            if (beaconService != null) {
                return beaconService;
            }
            NotificationFilter filter = notificationFilter;
            LocationRequester requester = getLocationRequester();
            TriggerContextStore tracker = getContextTracker();
            StatusStore store = getStatusStore();
            beaconService = new BeaconService(beaconMonitor, settings, filter, requester, context, tracker, store);

            // The beacon service becomes the registry's listener only when the components expose a
            // trigger registry.
            if (!beaconMonitor.isAbsent()) {
                beaconMonitor.get().setListener(beaconService);
            }
        }
        return beaconService;
    }

    /**
     * Throws `NullPointerException` on a null handler. Otherwise it maps each action the handler
     * lists to that handler, replacing any earlier handler for the same action. A handler that
     * lists no actions adds nothing.
     */
    public final void registerHandler(ReceiverRegistry handler) {
        if (handler == null) {
            throw null;
        }

        for (String action : handler.getActions()) {
            handlers.put(action, handler);
        }
    }
}
