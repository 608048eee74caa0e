/*
 * Applies configuration and control intents for a beacon and geofence service, and keeps the state
 * they change in a settings store. dispatch picks a branch by intent action: settings bundles go
 * to applySettings, start and stop toggle the stored enabled flag and the beacons, log requests go
 * to sendLogFile, and test-location and foreground-update intents go to the beacon handler. Most
 * beacon calls follow one order: create a PlotContext from triggers, pass it to foregroundHandler,
 * then expire it. Nearly all persisted values are strings under PLOT_* keys, with booleans written
 * as "true" or "false".
 */
package app.datasync;

import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import app.util.PlotUtil;
import com.calravik.retail.android.EmulatorTestingService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.beacon.BeaconListener;
import app.database.SettingsStore;
import app.database.SqlEventStore;
import app.logging.core.EventStore;
import app.logging.core.Preferences;
import app.logging.files.LogExportTask;
import app.logging.files.LogExporter;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.system.AppInfoProvider;
import app.system.Notifier;
import app.system.StickyNotificationManager;
import app.system.UtcClock;
import app.util.Absent;
import app.util.EventTracker;
import app.util.Optional;
import app.util.Present;
import app.util.ResultCallback;
import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;

/**
 * getActions and dispatch form a matched pair: each of the seven action strings returned by
 * getActions has its own branch in dispatch, and any other action falls through and does nothing.
 */
public class SettingsService implements ReceiverRegistry {
    public final Context context;
    public final UtcClock clock;
    public final EventStore analytics;
    public final MatchConfig settings;
    public final EventTracker tracker;
    public final Preferences preferences;
    public final LogExporter logExporter;
    /**
     * Fallback used by applySettings when a max_geofences_monitored entry is present but cannot be
     * read as an int.
     */
    public final int maxGeofences;
    public final Notifier notifier;
    /**
     * Only used in the emulator_testing branch, where it is cast to NotificationServiceManager.
     */
    public final Callbacks testingConnector;
    /**
     * Gates the detailed branch of sendLogFile; when false, a detailed request reports that no log
     * is available.
     */
    public final boolean canExportLogs;
    /**
     * Not set by the constructor, yet enableService, applySettings and dispatch call it directly,
     * so it must be assigned before any of them runs.
     */
    public BeaconListener foregroundHandler;
    /**
     * Cast to TriggerContextStore wherever a PlotContext is created or expired.
     */
    public Marker triggers;

    /**
     * Replaces the caller's activity list in applySettings whenever the test app package is
     * installed.
     */
    public final static String[] transitionActivities = {"ENTER-STILL", "EXIT-STILL"};

    public SettingsService(Context context, UtcClock clock, EventStore analytics,
                           MatchConfig settings, EventTracker tracker, Preferences preferences,
                           LogExporter logExporter, Notifier notifier,
                           Callbacks testingConnector, Marker triggers,
                           int maxGeofences, boolean canExportLogs) {
        // throw null raises a NullPointerException, so each required reference fails fast here;
        // the two primitives and foregroundHandler are not checked.
        if (context == null) throw null;
        if (clock == null) throw null;
        if (analytics == null) throw null;
        if (settings == null) throw null;
        if (tracker == null) throw null;
        if (preferences == null) throw null;
        if (logExporter == null) throw null;
        if (notifier == null) throw null;
        if (testingConnector == null) throw null;
        if (triggers == null) throw null;

        this.context = context;
        this.clock = clock;
        this.analytics = analytics;
        this.settings = settings;
        this.tracker = tracker;
        this.preferences = preferences;
        this.logExporter = logExporter;
        this.maxGeofences = maxGeofences;
        this.notifier = notifier;
        this.testingConnector = testingConnector;
        this.canExportLogs = canExportLogs;
        this.triggers = triggers;
    }

    @Override
    public Collection<String> getActions() {
        return Arrays.asList(new String[]{
                "com.calravik.settings",
                "com.calravik.sendlog",
                "com.calravik.sendlog_detailed",
                "com.calravik.internal.stop_service",
                "com.calravik.internal.start_service",
                "com.calravik.test_location",
                "com.calravik.internal.foreground_update"
        });
    }

    /**
     * Turns the service on and starts beacons on every call, but logs enable_service and refreshes
     * beacons only on a transition from disabled. Repeated calls therefore neither duplicate the
     * event nor force a second refresh.
     */
    public final void enableService(final BeaconCallback beaconCallback) {
        // A missing PLOT_SERVICE_ENABLED value counts as disabled, so a first call takes the full
        // enable path.
        boolean wasEnabled = ((SettingsStore) preferences)
                .getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(Boolean.FALSE);
        Optional<PlotContext> context = ((TriggerContextStore) triggers)
                .createContext(TriggerSource.TRIGGER_FOREGROUND, SettingsService.class);

        // Logged before the flag is written, with the same context later passed to the beacon
        // calls.
        if (!wasEnabled) {
            ((SqlEventStore) analytics).logEventWithContext("enable_service", new Date(),
                    new HashMap<String, String>(), context);
        }

        PlotUtil.logDebug(this.context, context, "SettingsService", "Enabling Plot plugin.");

        ((SettingsStore) preferences).setServiceEnabled(true);
        // startBeacons runs on every call, including when the service is already enabled, while
        // the refresh below is skipped in that case.
        foregroundHandler.startBeacons(beaconCallback, context);

        if (!wasEnabled) {
            foregroundHandler.refreshBeacons(beaconCallback, context);
        }
        ((TriggerContextStore) triggers).expireContexts(context);
    }

    /**
     * Handles each recognised bundle key on its own, in fixed order, and persists it. Keys that
     * affect beacons set refreshBeacons, and one refresh runs near the end only if the service was
     * already enabled before this call. Every call then compares device and app details with the
     * last reported snapshot, logs phone_state when anything differs, and registers a new
     * LocationStateHandler.
     */
    public final void applySettings(Bundle update, BeaconCallback beaconCallback) {
        boolean refreshBeacons = false;
        boolean justEnabled = false;
        // Read once before any change, so the start_plot check and the final refresh see the state
        // from before this call, even after enableService has written the flag.
        Optional<Boolean> previousState = ((SettingsStore) preferences)
                .getBooleanSetting("PLOT_SERVICE_ENABLED");

        // Only applies when the enabled flag has never been stored. justEnabled then suppresses
        // start_plot and the final refresh, because enableService has already started and
        // refreshed the beacons.
        if (previousState.isAbsent() && update.getBoolean("enable_on_first_run", false)) {
            enableService(beaconCallback);
            justEnabled = true;
        }

        /**
         * Settings related to resources and other semi-static info that can be easily updated.
         */
        if (update.containsKey("small_icon")) {
            // Bundle.getInt returns the default of 0 when the entry is not an int.
            int smallIconResourceId = update.getInt("small_icon", 0);
            ((SettingsStore) preferences).putIntSetting("PLOT_SMALL_ICON", smallIconResourceId);
        }

        if (update.containsKey("accent_color")) {
            int accentColor = update.getInt("accent_color", 0);
            ((SettingsStore) preferences).putIntSetting("PLOT_ACCENT_COLOR", accentColor);
        }

        if (update.containsKey("max_geofences_monitored")) {
            // If the entry is not an int, the constructor's maxGeofences is stored instead.
            int maxGeofences = update.getInt("max_geofences_monitored", this.maxGeofences);
            ((SettingsStore) preferences).putIntSetting("PLOT_MAX_GEOFENCES_MONITORED", maxGeofences);
        }

        /**
         * Settings related to campaigns and project keys. Changing these settings can require
         * a refresh.
         */
        if (update.containsKey("public_token")) {
            // The token is written only when none is stored or it differs from the stored one.
            Optional<String> oldToken = ((SettingsStore) preferences).getStringSetting("PLOT_PUBLIC_KEY");
            String newToken = update.getString("public_token");

            if (oldToken.isAbsent() || !oldToken.get().equals(newToken)) {
                // Replacing an existing token resets the beacons at once. Storing a first token
                // instead requests a refresh, which the final block runs only if the service was
                // already enabled. Example: stored "a", new "b" gives a reset; nothing stored, new
                // "b", and service enabled gives a refresh.
                if (!oldToken.isAbsent()) {
                    Optional<PlotContext> context = ((TriggerContextStore) triggers)
                            .createContext(TriggerSource.TRIGGER_FOREGROUND, SettingsService.class);
                    foregroundHandler.resetBeacons(beaconCallback, context);
                    ((TriggerContextStore) triggers).expireContexts(context);
                    refreshBeacons = false;
                } else {
                    refreshBeacons = true;
                }

                ((SettingsStore) preferences).putSetting("PLOT_PUBLIC_KEY", newToken);
            }
        }

        if (update.containsKey("notification_channel_name")) {
            String notificationName = update.getString("notification_channel_name");

            // The literal "*NULL*" is a sentinel, and like a missing string value it removes the
            // stored channel name instead of storing one.
            if ("*NULL*".equals(notificationName)) {
                notificationName = null;
            }
            if (notificationName == null) {
                ((SettingsStore) preferences).removeSetting("PLOT_NOTIFICATION_CHANNEL_NAME");
            } else {
                ((SettingsStore) preferences).putSetting("PLOT_NOTIFICATION_CHANNEL_NAME", notificationName);
            }
        }

        if (update.containsKey("advertiser_id")) {
            Optional<String> oldAdvertiserId = ((SettingsStore) preferences)
                    .getStringSetting("PLOT_ADVERTISER_ID");
            String newAdvertiserId = update.getString("advertiser_id");

            // Written only when no id is stored or the value differs from the stored one.
            if (oldAdvertiserId.isAbsent() || !oldAdvertiserId.get().equals(newAdvertiserId)) {
                ((SettingsStore) preferences).putSetting("PLOT_ADVERTISER_ID", newAdvertiserId);
            }
        }

        if (update.containsKey("advertiser_opt_out")) {
            Optional<Boolean> oldAdvertiserOptOut = ((SettingsStore) preferences)
                    .getBooleanSetting("PLOT_ADVERTISER_OPT_OUT");
            // Defaults to false when the entry is not a boolean; Boolean.equals then compares it
            // by value with the stored flag.
            Boolean newAdvertiserOptOut = update.getBoolean("advertiser_opt_out", false);

            if (oldAdvertiserOptOut.isAbsent() ||
                    !oldAdvertiserOptOut.get().equals(newAdvertiserOptOut)) {
                ((SettingsStore) preferences).putSetting("PLOT_ADVERTISER_OPT_OUT",
                        newAdvertiserOptOut ? "true" : "false");
            }
        }

        // The entry must be a string array whose first two elements are key and value; a shorter
        // array throws ArrayIndexOutOfBoundsException.
        if (update.containsKey("property")) {
            Map<String, String> userProperties = ((SettingsStore) preferences).getAllProperties();
            String[] userProperty = update.getStringArray("property");
            String key = userProperty[0];
            String value = userProperty[1];

            PlotUtil.logDebug(context, Absent.INSTANCE, "SettingsService",
                    "Setting segmentation property: %s:%s", key, value);

            // Only store the property when it changed.
            if (!userProperties.containsKey(key) || !value.equals(userProperties.get(key))) {
                ((SettingsStore) preferences).putProperty(key, value, false);

                // Cancel out the version and force an update; but don't completely reset it.
                ((SettingsStore) preferences).removeSetting("PLOT_BEACON_NOTIFICATION_VERSION");
                // Together with removing the stored notification version and setting force update,
                // this makes the next refresh fetch beacons and notifications again without
                // clearing other stored state.
                foregroundHandler.invalidateBeacons(beaconCallback);
                ((SettingsStore) preferences).setNotificationsForceUpdate(true);
                refreshBeacons = true;
            }
        }

        if (update.containsKey("force_update")) {
            // OR-ed in, so a false force_update cannot cancel a refresh already requested by a
            // token or property change.
            refreshBeacons = refreshBeacons | update.getBoolean("force_update");
        }

        if (update.containsKey("debug_enabled")) {
            // debug_enabled is handled before emulator_testing, so one bundle that sets both turns
            // on emulator testing in the same call.
            boolean debugEnabled = update.getBoolean("debug_enabled");
            ((SettingsStore) preferences).putSetting("PLOT_DEBUG_ENABLED", debugEnabled ? "true" : "false");
            // May be absent, and is passed as an Optional to buildNotification.
            Optional<Integer> smallIcon = ((SettingsStore) preferences).getIntSetting("PLOT_SMALL_ICON");

            // The warning appears only when debug is on and a test location is already stored. It
            // uses id 10000, the same id as the test_location branch in dispatch, so it replaces
            // that notification instead of adding one.
            if (debugEnabled && !((SettingsStore) preferences).getTestLocation().isAbsent()) {
                StickyNotificationManager fakeLocationNotifier = (StickyNotificationManager) this.notifier;
                Notification notification = fakeLocationNotifier.buildNotification(
                        fakeLocationNotifier.getAppLabel(), Absent.INSTANCE,
                        "You are using fake location testing (uses more battery)", smallIcon);
                fakeLocationNotifier.notificationManager.notify(10000, notification);
            }
        }

        if (update.containsKey("enable_background_location")) {
            boolean backgroundLocationEnabled = update.getBoolean("enable_background_location");
            ((SettingsStore) preferences).putSetting("PLOT_BACKGROUND_LOCATION_ENABLED",
                    backgroundLocationEnabled ? "true" : "false");
        }

        if (update.containsKey("emulator_testing")) {
            // The flag is always stored, but the testing service is started only when debug is
            // enabled in the store and the new value is true.
            boolean enabled = update.getBoolean("emulator_testing");
            ((SettingsStore) preferences).putSetting("PLOT_EMULATOR_TESTING", enabled ? "true" : "false");

            if (((SettingsStore) preferences).getBooleanSetting("PLOT_DEBUG_ENABLED").orElse(Boolean.FALSE)
                    && enabled) {
                // Passed to RetryTask, which runs it from the delayed timeout task.
                ForegroundTriggerTask callback = new ForegroundTriggerTask(this);
                NotificationServiceManager connector = (NotificationServiceManager) testingConnector;

                // A bind is attempted each time this runs while canStartForeground holds. Only the
                // timeout is guarded by started.
                if (connector.canStartForeground()) {
                    // Explicit intent for EmulatorTestingService. The service is started and then
                    // bound with BIND_AUTO_CREATE, so the binding creates it if starting did not.
                    Intent intent = new Intent(null, null, connector.context, EmulatorTestingService.class);
                    connector.startService(intent);
                    Optional<Integer> smallIcon = ((SettingsStore) connector.preferences)
                            .getIntSetting("PLOT_SMALL_ICON");
                    connector.context.bindService(intent,
                            new EmulatorConnection(connector, smallIcon), Context.BIND_AUTO_CREATE);

                    // The connection timeout is scheduled only once.
                    if (!connector.started) {
                        connector.started = true;
                        // Queued to run after 5000 ms on the connector's task runner.
                        RetryTask timeoutTask = new RetryTask(connector, callback);
                        ((TaskExecutor) connector.taskRunner).enqueueDelayed(timeoutTask, 5000);
                    }
                }
            }
        }

        if (update.containsKey("enable_combined_monitoring")) {
            boolean enabled = update.getBoolean("enable_combined_monitoring");
            ((SettingsStore) preferences).putSetting("PLOT_USE_AWARENESS", enabled ? "true" : "false");
        }

        // Starts beacons only when the enabled flag has never been stored and the value is true.
        // Unlike enableService, this does not write PLOT_SERVICE_ENABLED or log an event.
        if (update.containsKey("start_plot") && !justEnabled) {
            boolean newVal = update.getBoolean("start_plot");

            if (previousState.isAbsent() && newVal) {
                Optional<PlotContext> context = ((TriggerContextStore) triggers)
                        .createContext(TriggerSource.TRIGGER_FOREGROUND, SettingsService.class);
                foregroundHandler.startBeacons(beaconCallback, context);
                ((TriggerContextStore) triggers).expireContexts(context);
            }
        }

        if (update.containsKey("add_main_activity_to_back_stack")) {
            boolean addMainActivityToBackStack = update
                    .getBoolean("add_main_activity_to_back_stack");

            ((SettingsStore) preferences).putSetting("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK",
                    addMainActivityToBackStack ? "true" : "false");
        }

        if (update.containsKey("show_sticky_notification")) {
            // Stored as the raw string, with no boolean conversion.
            String showSticky = update.getString("show_sticky_notification");
            ((SettingsStore) preferences).putSetting("PLOT_SHOW_STICKY_NOTIFICATION", showSticky);
        }

        // A missing or non-string entry yields null, which is passed to putSetting as is.
        if (update.containsKey("sticky_notification_text")) {
            String notificationText = update.getString("sticky_notification_text");
            ((SettingsStore) preferences).putSetting("PLOT_STICKY_NOTIFICATION_TEXT", notificationText);
        }

        if (update.containsKey("enable_transition_recognition")) {
            boolean enabled = update.getBoolean("enable_transition_recognition");

            // With the test app package installed, transition recognition is stored as on whatever
            // value was sent.
            if (PlotUtil.isPackageInstalled(context, "com.calravik.retail.android.testapp")) {
                ((SettingsStore) preferences).putSetting("PLOT_ENABLED_TRANSITION_RECOGNITION", "true");
            } else {
                ((SettingsStore) preferences).putSetting("PLOT_ENABLED_TRANSITION_RECOGNITION",
                        enabled ? "true" : "false");
            }
        }

        if (update.containsKey("transition_recognition_activities")) {
            List<String> list = update.getStringArrayList("transition_recognition_activities");

            // With the test app package installed, the fixed ENTER-STILL and EXIT-STILL list is
            // stored instead of the list that was sent.
            if (PlotUtil.isPackageInstalled(context, "com.calravik.retail.android.testapp")) {
                Arrays.asList(transitionActivities);
                ((SettingsStore) preferences).setTransitionRecognitionActivities(Arrays.asList(transitionActivities));
            } else {
                ((SettingsStore) preferences).setTransitionRecognitionActivities(list);
            }
        }


        /**
         * Run updates.
         */
        if (!justEnabled && refreshBeacons && previousState.orElse(Boolean.FALSE)) {
            // Runs only when a refresh was requested, the service was enabled before this call,
            // and enableService did not run in it. Example: a first public token on a
            // never-enabled service sets refreshBeacons, but previousState is absent, so no
            // refresh runs.
            Optional<PlotContext> context = ((TriggerContextStore) triggers)
                    .createContext(TriggerSource.TRIGGER_FOREGROUND, SettingsService.class);
            foregroundHandler.refreshBeacons(beaconCallback, context);
            ((TriggerContextStore) triggers).expireContexts(context);
        }


        /**
         * Monitor state for event logging.
         */
        SettingsStore stateStore = (SettingsStore) settings.preferences;
        // Snapshot of the last reported device and app state. It is read from
        // settings.preferences, a store that may differ from this.preferences.
        Optional<String> lastAppName = stateStore.getStringSetting("PLOT_APP_NAME");
        Optional<String> lastAppVersion = stateStore.getStringSetting("PLOT_APP_VERSION");
        Optional<String> lastPlatform = stateStore.getStringSetting("PLOT_PLATFORM");
        Optional<String> lastPlatformVersion = stateStore.getStringSetting("PLOT_PLATFORM_VERSION");
        Optional<String> lastFramework = stateStore.getStringSetting("PLOT_FRAMEWORK");
        Optional<String> lastFrameworkVersion = stateStore.getStringSetting("PLOT_FRAMEWORK_VERSION");
        Optional<String> lastHardwareManufacturer = stateStore.getStringSetting("PLOT_HARDWARE_MANUFACTURER");
        Optional<String> lastHardwareModel = stateStore.getStringSetting("PLOT_HARDWARE_MODEL");
        Optional<String> lastPlotVersion = stateStore.getStringSetting("PLOT_PLOT_VERSION");
        Optional<String> lastPublicKey = stateStore.getStringSetting("PLOT_PUBLIC_KEY");
        Optional<Boolean> lastFilterNotifications = stateStore.getBooleanSetting("PLOT_NOTIFICATION_FILTER");
        Optional<Boolean> lastCustomNotificationHandler = stateStore
                .getBooleanSetting("PLOT_CUSTOM_NOTIFICATION_HANDLER");
        Optional<Boolean> lastHandleGeotriggers = stateStore.getBooleanSetting("PLOT_CUSTOM_GEOTRIGGER_HANDLER");
        Optional<Integer> lastGooglePlayServicesVersion = stateStore
                .getIntSetting("PLOT_GOOGLE_PLAY_SERVICES_VERSION");

        // Loaded from the store only the first time, when settings.lastPublicKey is still null.
        if (settings.lastPublicKey == null) {
            settings.lastPublicKey = stateStore.getStringSetting("PLOT_PUBLIC_KEY");
        }

        AppInfoProvider appInfo = (AppInfoProvider) settings.appInfo;
        String appName = appInfo.getAppName();
        String appVersion = appInfo.getAppVersion();
        String release = Build.VERSION.RELEASE;
        // Build.VERSION.RELEASE can be null, which is reported as "unknown".
        String platformVersion = release == null ? "unknown" : release;
        String framework = appInfo.getFrameworkName();
        String frameworkVersion = appInfo.getFrameworkVersion();
        String hardwareManufacturer = appInfo.getManufacturer();
        String hardwareModel = appInfo.getModel();
        // Each of the three capability flags shows whether the app provides a receiver of that
        // kind; the custom notification handler counts as present when at least one open receiver
        // is found.
        boolean hasNotificationFilter = !AppInfoProvider.resolveReceiver("plot.FilterNotifications",
                Absent.INSTANCE, appInfo.context).isAbsent();
        boolean hasCustomNotificationHandler = PlotUtil.countOpenReceivers(appInfo.context) > 0;
        boolean hasCustomGeotriggerHandler = !AppInfoProvider.resolveReceiver("plot.HandleGeotriggers",
                Absent.INSTANCE, appInfo.context).isAbsent();
        // Reported in the event, but not part of the change check, so changing it alone never
        // causes a phone_state event.
        boolean combinedMonitoring = stateStore.getBooleanSetting("PLOT_USE_AWARENESS").orElse(Boolean.FALSE);

        boolean changed = false;
        // The || chain short-circuits at the first true term, so each get() on a value checked for
        // absence earlier in the chain only runs after that check passed. Example: on a first run
        // nothing is stored, lastAppName is absent, changed is true and the event is logged.
        changed = changed || lastAppName.isAbsent() || lastAppVersion.isAbsent() ||
                lastPlatform.isAbsent() || lastPlatformVersion.isAbsent()

                || lastHardwareManufacturer.isAbsent()
                || lastHardwareModel.isAbsent()
                || lastFramework.isAbsent()

                || !lastAppName.get().equals(appName)
                || !lastAppVersion.get().equals(appVersion)
                || !lastPlatform.get().equals("Android")
                || !lastPlatformVersion.get().equals(platformVersion)
                || !lastHardwareManufacturer.get().equals(hardwareManufacturer)
                || !lastHardwareModel.get().equals(hardwareModel)

                || lastPlotVersion.isAbsent() || !lastPlotVersion.get().equals(settings.plotVersion)

                || !settings.lastPublicKey.equals(lastPublicKey)

                || !lastFramework.get().equals(framework)
                || !lastFrameworkVersion.get().equals(frameworkVersion)
                || !lastGooglePlayServicesVersion.equals(settings.googlePlayServicesVersion)

                || lastFilterNotifications.isAbsent()
                || lastFilterNotifications.get() != hasNotificationFilter
                || lastCustomNotificationHandler.isAbsent()
                || lastCustomNotificationHandler.get() != hasCustomNotificationHandler
                || lastHandleGeotriggers.isAbsent()
                || lastHandleGeotriggers.get() != hasCustomGeotriggerHandler;

        if (changed) {
            // Set to the key read from the store at the start of this call, which the next
            // comparison uses.
            settings.lastPublicKey = lastPublicKey;
            // Holds the 14 details written below.
            Map<String, String> details = new HashMap<String, String>(14);
            details.put("app_name", appName);
            details.put("app_version", appVersion);
            details.put("platform", "Android");
            details.put("platform_version", platformVersion);
            details.put("framework", framework);
            details.put("framework_version", frameworkVersion);
            details.put("plot_version", settings.plotVersion);
            details.put("hardware_manufacturer", hardwareManufacturer);
            details.put("hardware_model", hardwareModel);
            details.put("has_notification_filter", settings.yesNo(hasNotificationFilter));
            details.put("has_custom_notification_handler",
                    settings.yesNo(hasCustomNotificationHandler));
            details.put("has_custom_geotrigger_handler",
                    settings.yesNo(hasCustomGeotriggerHandler));
            // An absent version is reported as "()"; a present one as its decimal string.
            details.put("google_play_services_version", (settings.googlePlayServicesVersion
                    .isAbsent() ? "()" : "" + settings.googlePlayServicesVersion.get()));
            details.put("combined_monitoring", settings.yesNo(combinedMonitoring));

            ((SqlEventStore) settings.analytics).logEvent("phone_state", new Date(), details);
            // Written after the event is logged, so the next call compares against exactly what
            // was reported.
            stateStore.putSetting("PLOT_APP_NAME", appName);
            stateStore.putSetting("PLOT_APP_VERSION", appVersion);
            stateStore.putSetting("PLOT_PLATFORM", "Android");
            stateStore.putSetting("PLOT_PLATFORM_VERSION", platformVersion);
            stateStore.putSetting("PLOT_FRAMEWORK", framework);
            stateStore.putSetting("PLOT_FRAMEWORK_VERSION", frameworkVersion);
            stateStore.putSetting("PLOT_HARDWARE_MANUFACTURER", hardwareManufacturer);
            stateStore.putSetting("PLOT_HARDWARE_MODEL", hardwareModel);
            stateStore.putSetting("PLOT_PLOT_VERSION", settings.plotVersion);
            stateStore.putSetting("PLOT_NOTIFICATION_FILTER", hasNotificationFilter ? "true" : "false");
            stateStore.putSetting("PLOT_CUSTOM_NOTIFICATION_HANDLER",
                    hasCustomNotificationHandler ? "true" : "false");
            stateStore.putSetting("PLOT_CUSTOM_GEOTRIGGER_HANDLER",
                    hasCustomGeotriggerHandler ? "true" : "false");
            Optional<Integer> googlePlayServicesVersion = settings.googlePlayServicesVersion;
            // Removing the key keeps the stored value absent to match an absent version.
            if (googlePlayServicesVersion.isAbsent()) {
                stateStore.removeSetting("PLOT_GOOGLE_PLAY_SERVICES_VERSION");
            } else {
                stateStore.putIntSetting("PLOT_GOOGLE_PLAY_SERVICES_VERSION",
                        googlePlayServicesVersion.get());
            }
        }

        // Registers a new handler on every call, including calls where nothing changed.
        settings.locationSource.registerStateListener(new LocationStateHandler(settings));
    }

    /**
     * Sends a gzipped log through an ACTION_SEND chooser. A detailed log is built synchronously
     * from plot.log in the cache directory, and only when canExportLogs is true. Otherwise a
     * detailed request reports that no log is available. The plain log is exported once the
     * exporter's location-state source reports the location mode, so its callback may run off the
     * calling thread.
     */
    public final void sendLogFile(final boolean detailed) {
        ResultCallback<Optional<File>> resultCallback = new ResultCallback<Optional<File>>() {
            @Override
            public void onResult(Optional<File> result) {
                if (result.isAbsent()) {
                    Toast.makeText(context, "No log file is available.", Toast.LENGTH_LONG).show();
                } else {
                    File debugLog = result.get();

                    try {
                        // The provider authority is scoped to the app package, so the URI points
                        // at this app's provider.
                        String authority = PlotUtil.packageScopedName(context, "plot.debuglogprovider");
                        Intent mailIntent = new Intent(Intent.ACTION_SEND);

                        if (detailed) {
                            mailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    "PlotPlugin-DetailedLog.log.gz");
                            mailIntent.putExtra(Intent.EXTRA_TEXT, "Hi,\nThis file contains the " +
                                    "detailed log from your Android device.");
                        } else {
                            mailIntent.putExtra(Intent.EXTRA_SUBJECT, "PlotPlugin-DebugLog.log.gz");
                            mailIntent.putExtra(Intent.EXTRA_TEXT, "Hi,\nThis file contains the " +
                                    "debug log from your Android device.\n\nKind Regards,\n" +
                                    "Plot Projects");
                        }

                        mailIntent.putExtra(Intent.EXTRA_STREAM,
                                Uri.parse("content://" + authority + "/gzip/" +
                                        debugLog.getName()));
                        // FLAG_ACTIVITY_NEW_TASK is required by Android when startActivity is
                        // called from a Context that is not an Activity.
                        mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mailIntent.setType("application/x-gzip");

                        context.startActivity(mailIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "Found no application to send file with.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        // The detailed log is only available when log export is allowed.
        if (detailed && canExportLogs) {
            LogExporter exporter = this.logExporter;
            // Any earlier archive at this path is deleted before compressing; if compressing
            // fails, the callback receives Absent.
            String archivePath = exporter.context.getCacheDir() + File.separator + "plot.log.gz";
            new File(archivePath).delete();
            ArrayList<File> logFiles = new ArrayList<>();
            logFiles.add(new File(exporter.context.getCacheDir() + File.separator + "plot.log"));
            Optional<File> exportedLog;
            try {
                exporter.compressTo(Collections.<String>emptyList(), logFiles, archivePath);
                exportedLog = new Present<>(new File(archivePath));
            } catch (IOException e) {
                PlotUtil.logError(exporter.context, "PublicLogExporter", "Failed to mail log.", e);
                exportedLog = Absent.INSTANCE;
            }
            // Called on the current thread, unlike the plain log path below.
            resultCallback.onResult(exportedLog);
        } else if (detailed) {
            resultCallback.onResult(Absent.INSTANCE);
        } else {
            // The plain log is exported from LogExportTask once the location-state source calls it
            // back.
            logExporter.locationStateSource.registerStateListener(new LogExportTask(logExporter, true, resultCallback));
        }
    }

    @Override
    public void dispatch(Intent intent, BeaconCallback beaconCallback) {
        if ("com.calravik.settings".equals(intent.getAction())) {
            // The settings bundle travels in the "keys" extra of the intent.
            Bundle bundle = intent.getBundleExtra("keys");
            try {
                this.applySettings(bundle, beaconCallback);
            } catch (Exception e) {
                e.getMessage();
            }
        } else if ("com.calravik.internal.start_service".equals(intent.getAction())) {
            try {
                this.enableService(beaconCallback);
            } catch (Exception e) {
                e.getMessage();
            }
        } else if ("com.calravik.internal.stop_service".equals(intent.getAction())) {
            // Mirrors enableService: disable_service is logged only on a transition from enabled,
            // then the flag is cleared and the beacons are stopped.
            Optional<PlotContext> context = ((TriggerContextStore) triggers)
                    .createContext(TriggerSource.TRIGGER_FOREGROUND, SettingsService.class);
            boolean wasEnabled = ((SettingsStore) preferences)
                    .getBooleanSetting("PLOT_SERVICE_ENABLED").orElse(Boolean.FALSE);

            if (wasEnabled) {
                ((SqlEventStore) analytics).logEventWithContext("disable_service", new Date(),
                        new HashMap<String, String>(), context);
            }

            PlotUtil.logDebug(this.context, context, "SettingsService", "Disabling Plot plugin.");
            ((SettingsStore) preferences).setServiceEnabled(false);
            foregroundHandler.stopBeacons(beaconCallback);
            ((TriggerContextStore) triggers).expireContexts(context);
        } else if ("com.calravik.sendlog".equals(intent.getAction())) {
            sendLogFile(false);
        } else if ("com.calravik.sendlog_detailed".equals(intent.getAction())) {
            sendLogFile(true);
        } else if ("com.calravik.test_location".equals(intent.getAction())) {
            // The intent must carry a Location in the "location" extra; its latitude and longitude
            // are stored as doubles and its accuracy as a string.
            Location loc = intent.getParcelableExtra("location");
            Optional<PlotContext> context = ((TriggerContextStore) triggers)
                    .createContext(TriggerSource.TRIGGER_FOREGROUND, SettingsService.class);

            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            float accuracy = loc.getAccuracy();

            PlotUtil.logDebug(this.context, context, "SettingsService", "Registering fake location: %.2f,%.2f",
                    loc.getLatitude(), loc.getLongitude());

            SettingsStore store = (SettingsStore) preferences;
            store.putDoubleSetting("PLOT_TEST_LOCATION_LATITUDE", latitude);
            store.putDoubleSetting("PLOT_TEST_LOCATION_LONGITUDE", longitude);
            store.putSetting("PLOT_TEST_LOCATION_ACCURACY", "" + accuracy);

            // Without debug enabled the location is only stored; with debug, the id-10000 warning
            // is shown and the beacons are refreshed so the stored test location takes effect.
            if (((SettingsStore) preferences).getBooleanSetting("PLOT_DEBUG_ENABLED").orElse(Boolean.FALSE)) {
                Optional<Integer> smallIcon = ((SettingsStore) preferences).getIntSetting("PLOT_SMALL_ICON");
                StickyNotificationManager fakeLocationNotifier = (StickyNotificationManager) this.notifier;
                Notification notification = fakeLocationNotifier.buildNotification(
                        fakeLocationNotifier.getAppLabel(), Absent.INSTANCE,
                        "You are using fake location testing (uses more battery)", smallIcon);
                fakeLocationNotifier.notificationManager.notify(10000, notification);
                foregroundHandler.refreshBeacons(beaconCallback, context);
            }

            ((TriggerContextStore) triggers).expireContexts(context);
        } else if ("com.calravik.internal.foreground_update".equals(intent.getAction())) {
            // Refreshes the beacons with a fresh context and writes no settings.
            Optional<PlotContext> context = ((TriggerContextStore) triggers)
                    .createContext(TriggerSource.TRIGGER_FOREGROUND, SettingsService.class);
            foregroundHandler.refreshBeacons(beaconCallback, context);
            ((TriggerContextStore) triggers).expireContexts(context);
        }
    }
}
