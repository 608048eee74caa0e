/*
 * Runs a sync round that uploads stored events in batches and, when a location is given, also
 * loads a data update. The update's beacon UUIDs, suspend interval, store-events flag and location
 * are written to settings. requestSync admits a new round only when none is marked running in
 * lastSyncTime, or the marked one began over suspendIntervalMillis ago, and it hands the
 * dispatcher a listener that clears that mark. runSync builds a Session holding the pending events
 * and result callback, may attach a sticky notification, and sends the first batch with the
 * Session as the uploader's callback. The Session's callbacks queue follow-up work on the task
 * runner, which sends further batches until the pending set is empty and then hides the
 * notification and reports. A failed combined sync lengthens a stored minimum update interval, and
 * a successfully applied update removes it.
 */
package app.datasync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import plot.core.TaskRunner;
import app.analytics.upload.EventUploader;
import app.database.BeaconParser;
import app.database.GeohashReader;
import app.database.SettingsStore;
import app.database.SqlEventStore;
import plot.flatbuffer.FlatBufferTable;
import app.geofence.monitor.GeofenceTrace;
import app.plot.integration.ActivityLifecycleTracker;
import app.logging.core.EventStore;
import app.logging.core.ApiClient;
import app.logging.core.Preferences;
import app.push.PushPayload;
import app.plot.model.Coordinates;
import app.plot.model.Event;
import app.plot.model.GeoRegion;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.system.ContextHolder;
import app.system.DeviceState;
import app.system.UtcClock;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;
import app.util.Validator;
import app.util.PlotUtil;
import com.calravik.retail.android.BackgroundProcessingService;
import com.calravik.retail.android.StickyNotificationValue;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class SyncCoordinator implements CallbackContract {
    public final UtcClock clock;
    public final BeaconParser beaconParser;
    public final int batchLimit;
    public final Callbacks callbacks;
    public final Context context;
    public final ContextHolder contextHolder;
    public final DeviceState deviceState;
    public final EventStore eventStore;
    public final ApiClient eventSender;
    public final GeohashReader geohashReader;
    /**
     * Guards the test-and-set of lastSyncTime in requestSync and its reset in the round's
     * listener.
     */
    public final Object lock = new Object();
    public final int maxAttempts;
    public final int minSuspendInterval;
    public final int minUpdateInterval;
    public final Preferences settings;
    public final GeofenceTrace metrics;
    public final TaskRunner taskRunner;
    public final Validator validator;
    public final MatchRunner updateTracker;
    public final boolean syncAllowed;
    public final long suspendIntervalMillis;
    public final float accuracy;
    /**
     * Elapsed-realtime millisecond mark of when the current round was admitted; -1 means no round
     * is marked running.
     */
    public volatile long lastSyncTime = -1;

    /**
     * Starts a round admitted by requestSync. The listener it receives must be called once the
     * round ends, since that call is what clears lastSyncTime.
     */
    public interface TaskDispatcher {
        void dispatch(ResultCallback listener);
    }

    /**
     * State of one sync round. pendingEvents is drained in place by the take methods, so whatever
     * is left is what later batches still have to send. The same object is passed to the uploader
     * as the callback for both kinds of send.
     */
    public final class Session implements ApiClient.SyncCallback, ApiClient.SendCallback {
        public final ResultCallback callback;
        /**
         * Null when no sticky notification was requested; set by runSync and cleared by
         * hideNotification.
         */
        public Callbacks.Callback notificationHandle;
        public final Set<Event> pendingEvents;
        public final TriggerSource trigger;

        public Session(Set<Event> pendingEvents, ResultCallback clearListener, TriggerSource triggerType) {
            this.pendingEvents = pendingEvents;
            this.callback = clearListener;
            this.trigger = triggerType;
        }

        // Takes up to batchLimit events, preferring "notification_sent" events.
        public final Set<Event> takeEventBatch() {
            Set<Event> batch = new HashSet(SyncCoordinator.this.batchLimit);
            int i = 0;
            Iterator it = this.pendingEvents.iterator();
            // The first pass removes only notification_sent events, counting them in i; other
            // events are skipped but stay in pendingEvents.
            while (i < SyncCoordinator.this.batchLimit && it.hasNext()) {
                Event event = (Event) it.next();
                if ("notification_sent".equals(event.type)) {
                    batch.add(event);
                    it.remove();
                    i++;
                }
            }
            // The rest of the batch comes from takeRemainingEvents, whose counter starts at i so
            // the total stays within batchLimit. With batchLimit 10 and 3 notification_sent
            // events, up to 7 other events are added.
            if (i < SyncCoordinator.this.batchLimit) {
                batch.addAll(takeRemainingEvents(i));
            }
            return batch;
        }

        public void onSendFailure(Set<Event> set, Exception exception, Optional<PlotContext> logContext) {
            // The failure work runs on the task runner rather than on the uploader's calling
            // thread, and it ends the round by reporting true.
            QueuedTask sendFailureTask = new SendFailureTask(this, exception, logContext);
            ((TaskExecutor) SyncCoordinator.this.taskRunner).enqueue(sendFailureTask);
        }

        public void onSendSuccess(Set<Event> set, Optional<PlotContext> logContext) {
            // The sent events are deleted on the task runner, which then sends the next batch.
            ((TaskExecutor) SyncCoordinator.this.taskRunner).enqueue(new DatabaseWriteTask(this, set, logContext));
        }

        /**
         * Called when a combined send-and-load fails. The queued task widens the retry spacing,
         * records an error event in the event store, then ends the round with false.
         */
        public void handleSyncFailure(Set<Event> set, final Exception exception, final Optional<PlotContext> logContext) {
            PlotUtil.logError(SyncCoordinator.this.context, "BasicNotificationService", "Failed to send events and load notifications", exception);
            QueuedTask failureTask = new QueuedTask() {
                @Override
                public void execute() {
                    try {
                        // Backoff: the stored interval (0 if absent) grows by 60 per failure and
                        // is clamped between minUpdateInterval and minSuspendInterval. With 300
                        // and 3600: absent gives 60, raised to 300; a stored 300 gives 360; a
                        // stored 3590 gives 3650, capped at 3600.
                        int interval = ((SettingsStore) SyncCoordinator.this.settings).getIntSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL").orElse(0) + 60;
                        int max = Math.max(SyncCoordinator.this.minUpdateInterval, Math.min(interval, SyncCoordinator.this.minSuspendInterval));
                        ((SettingsStore) SyncCoordinator.this.settings).putIntSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL", max);
                        HashMap<String, String> hashMap = new HashMap<>(1);
                        String message = exception.getMessage();
                        // A null exception message is stored as an empty string so the map never
                        // holds null.
                        if (message == null) {
                            message = "";
                        }
                        hashMap.put("message", message);
                        hashMap.put("exception", "");
                        hashMap.put("level", "INFO");
                        hashMap.put("domain", "dataupdate");
                        EventStore store = SyncCoordinator.this.eventStore;
                        if (SyncCoordinator.this.clock == null) {
                            throw null;
                        }
                        Date date = new Date();
                        ((SqlEventStore) store).logEvent("error", date, hashMap);
                        Session.this.hideNotification();
                        Session.this.callback.onResult(false, logContext);
                        SyncCoordinator.this.metrics.stopTrace();
                    } catch (Throwable th) {
                        // Hiding the notification before rethrowing keeps a failing task from
                        // leaving it shown; the result callback is not called on this path.
                        Session.this.hideNotification();
                        throw th;
                    }
                }
            };
            ((TaskExecutor) SyncCoordinator.this.taskRunner).enqueue(failureTask);
        }

        public void handleDataUpdate(final Set<Event> events, final Coordinates coordinates, Optional<PushPayload> response, final Optional<String> publicKey, final Optional<PlotContext> logContext) {
            // The start time is taken before queuing, so the save_time_ms metric below covers the
            // queue wait as well as the database work.
            final long currentTimeMillis = System.currentTimeMillis();
            // An absent response (no public token) loads nothing: the round ends unsuccessfully
            // at once, so the listener and the sticky notification are not left waiting.
            if (response.isAbsent()) {
                PlotUtil.logDebug(SyncCoordinator.this.context, logContext, "BasicNotificationService", "Received empty data update response");
                hideNotification();
                callback.onResult(false, logContext);
                SyncCoordinator.this.metrics.stopTrace();
            } else {
                final PushPayload pushPayload = response.get();
                // A full update and a non-empty quick update each record the time under their own
                // setting; an empty update records neither.
                if (pushPayload.isFullUpdate()) {
                    SyncCoordinator coordinator = SyncCoordinator.this;
                    if (coordinator.clock == null) {
                        throw null;
                    }
                    Date date = new Date();
                    SettingsStore store = (SettingsStore) coordinator.updateTracker.prefs;
                    store.putSetting("PLOT_LAST_FULL_DATA_UPDATE", store.dateFormat.format(date));
                } else if (!pushPayload.isEmptyUpdate()) {
                    SyncCoordinator coordinator = SyncCoordinator.this;
                    if (coordinator.clock == null) {
                        throw null;
                    }
                    Date date = new Date();
                    SettingsStore store = (SettingsStore) coordinator.updateTracker.prefs;
                    store.putSetting("PLOT_LAST_QUICK_DATA_UPDATE", store.dateFormat.format(date));
                }
                QueuedTask updateTask = new QueuedTask() {
                    @Override
                    public void execute() {
                        try {
                            PlotUtil.logDebug(SyncCoordinator.this.context, logContext, "BasicNotificationService", "Received %d geohashes.", pushPayload.geohashCount());
                            ((SqlEventStore) SyncCoordinator.this.eventStore).deleteEvents(events);
                            Optional<String> stringSetting = ((SettingsStore) SyncCoordinator.this.settings).getStringSetting("PLOT_PUBLIC_KEY");
                            // Only apply the update when it belongs to the current public key.
                            if (publicKey.equals(stringSetting)) {
                                Set<String> beaconUuids = SyncCoordinator.this.beaconParser.parse(pushPayload).beaconUuids;
                                // A quick update merges its beacon UUIDs into the stored set, and
                                // an empty list changes nothing. A full update replaces the stored
                                // set even when the new list is empty.
                                if (!pushPayload.isFullUpdate()) {
                                    if (!beaconUuids.isEmpty()) {
                                        PlotUtil.logDebug(SyncCoordinator.this.context, logContext, "BasicNotificationService", "Received %d beacon UUIDs in quick data update. Adding them to the already existing list of beacons", beaconUuids.size());
                                        SettingsStore coreSettings = (SettingsStore) SyncCoordinator.this.settings;
                                        Set<String> set = coreSettings.getBeaconUuids();
                                        if (set.isEmpty()) {
                                            coreSettings.setBeaconUuids(beaconUuids);
                                        } else {
                                            set.addAll(beaconUuids);
                                            coreSettings.setBeaconUuids(set);
                                        }
                                    }
                                } else {
                                    PlotUtil.logDebug(SyncCoordinator.this.context, logContext, "BasicNotificationService", "Received %d beacon UUIDs: %s", beaconUuids.size(), beaconUuids);
                                    ((SettingsStore) SyncCoordinator.this.settings).setBeaconUuids(beaconUuids);
                                }
                                // -1 marks a response without a suspend interval; that clears the
                                // stored value instead of storing -1.
                                if (pushPayload.getSuspendInterval() != -1) {
                                    pushPayload.getSuspendInterval();
                                    ((SettingsStore) SyncCoordinator.this.settings).setSuspendInterval(new Present<>(pushPayload.getSuspendInterval()));
                                } else {
                                    ((SettingsStore) SyncCoordinator.this.settings).setSuspendInterval(Absent.INSTANCE);
                                }
                                // Store-events flag of the response; defaults to true when the field is missing.
                                FlatBufferTable table = pushPayload;
                                int offset = table.getFieldOffset(16);
                                // An offset of 0 means the field is absent, giving true. Otherwise
                                // the stored byte decides: 0 gives false and any other value gives
                                // true.
                                Boolean storeEvents = offset != 0 && table.buffer.get(offset + table.position) == 0 ? false : true;
                                PlotUtil.checkNotNull(storeEvents);
                                SettingsStore eventSettings = (SettingsStore) SyncCoordinator.this.settings;
                                if (eventSettings == null) {
                                    throw null;
                                }
                                eventSettings.putSetting("PLOT_STORE_EVENTS", storeEvents ? "true" : "false");
                                ((SettingsStore) SyncCoordinator.this.settings).removeSetting("PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL");
                                SettingsStore locationSettings = (SettingsStore) SyncCoordinator.this.settings;
                                if (locationSettings == null) {
                                    throw null;
                                }
                                // The location this update was loaded for is stored alongside it.
                                locationSettings.putDoubleSetting("PLOT_NOTIFICATIONS_LOCATION_LATITUDE", coordinates.latitude);
                                locationSettings.putDoubleSetting("PLOT_NOTIFICATIONS_LOCATION_LONGITUDE", coordinates.longitude);
                            }
                            GeofenceTrace trace = SyncCoordinator.this.metrics;
                            long saveTime = System.currentTimeMillis() - currentTimeMillis;
                            if (trace == null) {
                                throw null;
                            }
                            // A failure to record the metric is swallowed so it cannot stop the
                            // remaining events from being sent.
                            try {
                                if (trace.enabled) {
                                    trace.trace.putMetric("save_time_ms", saveTime);
                                }
                            } catch (Exception e) {
                                e.getMessage();
                            }
                            // Continues with the events left after the first batch; with none left
                            // this ends the round with true.
                            Session.sendPendingEvents(Session.this, logContext);
                            SyncCoordinator.this.metrics.stopTrace();
                        } catch (Throwable th) {
                            Session.this.hideNotification();
                            throw th;
                        }
                    }
                };
                ((TaskExecutor) SyncCoordinator.this.taskRunner).enqueue(updateTask);
            }
        }

        /**
         * Sends up to batchLimit of the remaining events, of any type, with the session again as
         * callback, so each completed send reports to this session. An empty set hides the
         * notification and reports true.
         */
        public static void sendPendingEvents(Session session, Optional logContext) {
            if (!session.pendingEvents.isEmpty()) {
                Set<Event> takeRemainingEvents = session.takeRemainingEvents(0);
                // Settings are reread for every batch, so a changed public key or advertiser
                // setting applies to later batches.
                Optional<String> publicKey = ((SettingsStore) session.coordinator().settings).getStringSetting("PLOT_PUBLIC_KEY");
                Optional<String> advertiserId = ((SettingsStore) session.coordinator().settings).getStringSetting("PLOT_ADVERTISER_ID");
                Optional<Boolean> optOut = ((SettingsStore) session.coordinator().settings).getBooleanSetting("PLOT_ADVERTISER_OPT_OUT");
                Map<String, String> allProperties = ((SettingsStore) session.coordinator().settings).getAllProperties();
                ((EventUploader) session.coordinator().eventSender).sendEvents(takeRemainingEvents, advertiserId, optOut, allProperties, session, publicKey, logContext);
            } else {
                session.hideNotification();
                session.callback.onResult(true, logContext);
            }
        }

        /**
         * Removes and returns events from pendingEvents, counting on from i until batchLimit. A
         * start of 0 takes up to batchLimit events; a start equal to batchLimit takes none.
         */
        public final Set<Event> takeRemainingEvents(int i) {
            Set hashSet = new HashSet(SyncCoordinator.this.batchLimit);
            Iterator it = this.pendingEvents.iterator();
            while (i < SyncCoordinator.this.batchLimit && it.hasNext()) {
                hashSet.add((Event) it.next());
                it.remove();
                i++;
            }
            return hashSet;
        }

        SyncCoordinator coordinator() {
            return SyncCoordinator.this;
        }

        public final void hideNotification() {
            try {
                // Clearing the handle after onComplete makes repeated calls from the several end
                // paths harmless.
                if (this.notificationHandle != null) {
                    this.notificationHandle.onComplete();
                    this.notificationHandle = null;
                }
            } catch (RuntimeException e) {
                PlotUtil.logError(SyncCoordinator.this.context, "BasicNotificationService", "Failed to hide notification", e);
            }
        }
    }

    /**
     * Never below minSuspendInterval. With minSuspendInterval 600, a stored 300 or an absent
     * setting gives 600, and a stored 900 gives 900.
     */
    public static int getSuspendInterval(SyncCoordinator coordinator) {
        return Math.max(coordinator.minSuspendInterval, ((SettingsStore) coordinator.settings).getIntSetting("PLOT_SUSPEND_INTERVAL").orElse(0));
    }

    public SyncCoordinator(TaskRunner taskRunner, EventStore eventStore, ApiClient eventSender, UtcClock clock, Preferences settings, BeaconParser beaconParser, GeohashReader geohashReader, Callbacks callbacks, Validator validator, boolean syncAllowed, int minUpdateInterval, int minSuspendInterval, int maxAttempts, float accuracy, int batchLimit, int suspendIntervalSeconds, Context context, DeviceState deviceState, ContextHolder contextHolder, GeofenceTrace metrics, MatchRunner updateTracker) {
        this.deviceState = deviceState;
        this.contextHolder = contextHolder;
        this.metrics = metrics;
        if (taskRunner == null) {
            throw null;
        } else if (eventStore == null) {
            throw null;
        } else if (eventSender == null) {
            throw null;
        } else if (clock == null) {
            throw null;
        } else if (settings == null) {
            throw null;
        } else if (beaconParser == null) {
            throw null;
        } else if (geohashReader == null) {
            throw null;
        } else if (callbacks == null) {
            throw null;
        } else if (context == null) {
            throw null;
        } else if (validator == null) {
            throw null;
        } else {
            this.taskRunner = taskRunner;
            this.eventStore = eventStore;
            this.eventSender = eventSender;
            this.clock = clock;
            this.settings = settings;
            this.validator = validator;
            this.updateTracker = updateTracker;
            this.callbacks = callbacks;
            this.syncAllowed = syncAllowed;
            this.minUpdateInterval = minUpdateInterval;
            this.minSuspendInterval = minSuspendInterval;
            this.maxAttempts = maxAttempts;
            this.accuracy = accuracy;
            this.batchLimit = batchLimit;
            // The cast to long comes before the multiply, so large second counts are multiplied in
            // long arithmetic; 90 seconds becomes 90000 ms.
            this.suspendIntervalMillis = ((long) suspendIntervalSeconds) * 1000;
            this.context = context;
            this.beaconParser = beaconParser;
            this.geohashReader = geohashReader;
        }
    }

    /**
     * Starts a round: builds the Session, reads the upload settings once for the first batch,
     * optionally attaches a sticky notification, then sends the first batch. With coordinates,
     * accuracy must be non-null because it is unboxed below.
     */
    public static void runSync(SyncCoordinator coordinator, Set events, Coordinates coordinates, Float accuracy, Optional region, TriggerSource trigger, ResultCallback callback, Optional logContext) {
        if ((Validator.Default) coordinator.validator == null) {
            throw null;
        }
        Session session = coordinator.new Session(events, callback, trigger);
        Optional<String> publicKey = ((SettingsStore) coordinator.settings).getStringSetting("PLOT_PUBLIC_KEY");
        Optional<String> advertiserId = ((SettingsStore) coordinator.settings).getStringSetting("PLOT_ADVERTISER_ID");
        Optional<Boolean> optOut = ((SettingsStore) coordinator.settings).getBooleanSetting("PLOT_ADVERTISER_OPT_OUT");
        Map<String, String> properties = ((SettingsStore) coordinator.settings).getAllProperties();
        Optional<String> showSticky = ((SettingsStore) coordinator.settings).getStringSetting("PLOT_SHOW_STICKY_NOTIFICATION");
        Optional<String> stickyText = ((SettingsStore) coordinator.settings).getStringSetting("PLOT_STICKY_NOTIFICATION_TEXT");
        // The sticky notification is requested only when the setting is absent or equals the
        // waiting-for-network value, ignoring case; otherwise notificationHandle stays null.
        if (showSticky.isAbsent() || showSticky.get().equalsIgnoreCase(StickyNotificationValue.WAITING_FOR_NETWORK.getValue())) {
            Callbacks notifications = coordinator.callbacks;
            String text = stickyText.orElse("");
            NotificationServiceManager controller = (NotificationServiceManager) notifications;
            Callbacks.Callback handle;
            // A no-op handle is used when a foreground service cannot start or an activity is
            // resumed, so later hideNotification calls still have a handle to complete.
            if (!controller.canStartForeground()) {
                handle = new NoOpNotificationHandle();
            } else if (((ActivityLifecycleTracker) controller.lifecycleTracker).hasResumedActivity()) {
                handle = new NoOpNotificationHandle();
            } else {
                // Show the sticky notification through the bound background service.
                Intent intent = new Intent(null, null, controller.context, BackgroundProcessingService.class);
                controller.startService(intent);
                // The cleanup handle is registered with the controller before binding and becomes
                // the session's handle, so hideNotification completes it.
                NotificationServiceManager.ServiceConnectionCleanup notificationHandle = controller.new ServiceConnectionCleanup();
                controller.connections.add(notificationHandle);
                Optional<Integer> smallIcon = ((SettingsStore) controller.preferences).getIntSetting("PLOT_SMALL_ICON");
                NotificationServiceConnection connection = new NotificationServiceConnection(controller, notificationHandle, text, smallIcon);
                // Flag 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not
                // running.
                controller.context.bindService(intent, connection, 1);
                handle = notificationHandle;
            }
            session.notificationHandle = handle;
        }
        try {
            // Events not taken here stay in the session for sendPendingEvents.
            Set<Event> batch = session.takeEventBatch();
            // Null coordinates mean an events-only send, whose result arrives through
            // onSendSuccess or onSendFailure rather than the data-update callbacks.
            if (coordinates == null) {
                PlotUtil.logDebug(coordinator.context, logContext, "BasicNotificationService", "Sending events. Triggered by %s", session.trigger.value);
                ((EventUploader) coordinator.eventSender).sendEvents(batch, advertiserId, optOut, properties, session, publicKey, logContext);
                return;
            }
            Collection<GeoRegion> geohashes = coordinator.geohashReader.getGeohashes();
            PlotUtil.logDebug(coordinator.context, logContext, "BasicNotificationService", "Syncing cache. Triggered by %s", session.trigger.value);
            ApiClient eventSender = coordinator.eventSender;
            float floatValue = accuracy;
            boolean syncAllowed = coordinator.syncAllowed;
            TriggerSource sessionTrigger = session.trigger;
            DeviceState deviceState = coordinator.deviceState;
            if (deviceState == null) {
                throw null;
            }
            IntentFilter filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
            // Registering a null receiver for ACTION_BATTERY_CHANGED returns the current sticky
            // battery intent without subscribing.
            Intent batteryStatus = deviceState.context.registerReceiver(null, filter);
            // Without a sticky intent, level and scale both fall back to -1. A level of 45 with
            // scale 100 gives 45, and level 1 with scale 3 gives 33 after truncation.
            int level = batteryStatus != null ? batteryStatus.getIntExtra("level", -1) : -1;
            int scale = batteryStatus != null ? batteryStatus.getIntExtra("scale", -1) : -1;
            // Battery level as a percentage.
            int batteryLevel = (int) ((float) level / scale * 100.0F);
            boolean charging = coordinator.deviceState.isCharging();
            // With no active network the type is sent as NONE and roaming as false.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) coordinator.contextHolder.context.getSystemService("connectivity")).getActiveNetworkInfo();
            String networkType;
            if (activeNetworkInfo != null) {
                networkType = activeNetworkInfo.getTypeName();
            } else {
                networkType = "NONE";
            }
            boolean metered = ((ConnectivityManager) coordinator.contextHolder.context.getSystemService("connectivity")).isActiveNetworkMetered();
            NetworkInfo roamingNetworkInfo = ((ConnectivityManager) coordinator.contextHolder.context.getSystemService("connectivity")).getActiveNetworkInfo();
            boolean roaming = roamingNetworkInfo != null && roamingNetworkInfo.isRoaming();
            ((EventUploader) eventSender).sendEventsAndLoadNotifications(batch, coordinates, floatValue, region, advertiserId, optOut, properties, session, publicKey, syncAllowed, sessionTrigger, batteryLevel, charging, networkType, metered, roaming, geohashes, logContext);
        } catch (Throwable th) {
            // Any failure while starting the send hides the notification before rethrowing; the
            // result callback is not called on this path.
            session.hideNotification();
            throw th;
        }
    }

    /**
     * Uses elapsedRealtime, so wall-clock changes do not affect admission. With
     * suspendIntervalMillis 60000, a round admitted at 1000 makes a request at 30000 be refused. A
     * request at 62000 is admitted even if the first round has not reported.
     */
    public final void requestSync(final ResultCallback clearListener, String reason, TaskDispatcher taskDispatcher, Optional<PlotContext> optional) {
        if (this.clock == null) {
            throw null;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        boolean allowed;
        synchronized (this.lock) {
            // Test and mark happen under one lock, so two concurrent requests cannot both be
            // admitted.
            allowed = this.lastSyncTime == -1 || this.lastSyncTime + this.suspendIntervalMillis < elapsedRealtime;
            if (allowed) {
                this.lastSyncTime = elapsedRealtime;
            }
        }
        if (allowed) {
            taskDispatcher.dispatch(new ResultCallback() {
                @Override
                public void onResult(boolean success, Optional<PlotContext> logContext) {
                    SyncCoordinator coordinator = SyncCoordinator.this;
                    if ((Validator.Default) coordinator.validator == null) {
                        throw null;
                    }
                    synchronized (coordinator.lock) {
                        // Clearing the mark when the round reports lets the next request start at
                        // once.
                        SyncCoordinator.this.lastSyncTime = -1;
                    }
                    clearListener.onResult(success, logContext);
                }
            });
        } else {
            // A refused request reports false right away with the caller's log context.
            clearListener.onResult(false, optional);
        }
    }
}
