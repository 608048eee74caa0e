/*
 * Subscribes to background iBeacon sightings through Nearby Messages and batches them before
 * passing them on. requestUpdates first unsubscribes the broadcast PendingIntent from
 * createTriggerIntent, then subscribes it with a BLE-only filter for the given UUIDs;
 * handleRequest only unsubscribes. Each matching broadcast reaching dispatch is handed with
 * messageListener to a MessageSubscribeListener, and that listener's callbacks fill enteredBeacons
 * and exitedBeacons. The first broadcast of an interval schedules a BeaconNotifier after
 * triggerIntervalMs, which reads and clears those sets and pendingCallback, so these fields are
 * state shared between this class and that task.
 */
package app.geofence.monitor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GoogleApiAvailability;
import app.util.PlotUtil;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;

import plot.core.BeaconCallback;
import plot.core.TaskRunner;
import plot.core.ReceiverRegistry;
import app.datasync.TriggerContextStore;
import app.datasync.TaskExecutor;
import app.datasync.Marker;
import plot.location.TriggerRegistry;
import app.plot.model.BeaconTrigger;
import app.plot.model.PlotContext;
import app.util.FeatureGate;
import app.util.EventTracker;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.ResultCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class BeaconMonitoringService implements TriggerRegistry, ReceiverRegistry {
    public final GoogleThreadRunner taskRunner;
    public final Marker scheduledNotifier;
    public final TaskRunner scheduler;
    public final int triggerIntervalMs;
    public Context context;
    public Set<BeaconTrigger> enteredBeacons = new HashSet<>();
    public Set<BeaconTrigger> exitedBeacons = new HashSet<>();
    public TriggerMarker listener;
    /**
     * Blocks overlapping requestUpdates calls; set before the unsubscribe starts and cleared when
     * the subscribe finishes or the unsubscribe fails.
     */
    public boolean registering = false;
    public final PermissionChecker permissionChecker;
    /**
     * Non-null while a BeaconNotifier is scheduled; BeaconNotifier ends it and sets it back to
     * null.
     */
    public BeaconCallback pendingCallback = null;

    public final MessageListener messageListener = new MessageListener() {
        @Override
        public void onFound(Message message) {
            enteredBeacons.add(toBeaconTrigger(message));
        }

        @Override
        public void onLost(Message message) {
            exitedBeacons.add(toBeaconTrigger(message));
        }

        public final BeaconTrigger toBeaconTrigger(Message message) {
            // An iBeacon id is a 16-byte UUID plus 2-byte major and 2-byte minor, 20 bytes in
            // total; other messages are rejected.
            IBeaconId id = IBeaconId.from(message);
            UUID uuid = id.getProximityUuid();
            // getMajor and getMinor return signed shorts; the mask maps them to 0 to 65535, so a
            // raw value of -1 becomes 65535.
            int major = id.getMajor() & 0xffff;
            int minor = id.getMinor() & 0xffff;
            return new BeaconTrigger(uuid, major, minor);
        }
    };

    public BeaconMonitoringService(Context context, GoogleThreadRunner taskRunner, TaskRunner scheduler, PermissionChecker permissionChecker, int triggerIntervalMs, Marker scheduledNotifier) {
        this.context = context;
        this.taskRunner = taskRunner;
        this.scheduler = scheduler;
        this.permissionChecker = permissionChecker;
        this.triggerIntervalMs = triggerIntervalMs;
        this.scheduledNotifier = scheduledNotifier;
    }

    @Override
    public void requestUpdates(final Collection<UUID> uuids, final BeaconCallback callback, final Optional<PlotContext> logContext) {
        // With the gate off the call returns without starting or ending the registration marker.
        if (!((FeatureGate) permissionChecker).isEnabled()) {
            return;
        }

        final ResultCallback registered;
        final PendingIntent intent = createTriggerIntent();
        final SubscribeOptions options;
        {
            MessageFilter.Builder builder = new MessageFilter.Builder();
            for (UUID uuid : uuids) {
                // Null major and minor match every beacon with that proximity UUID.
                builder.includeIBeaconIds(uuid, null, null);
            }

            options = new SubscribeOptions.Builder()
                    .setStrategy(Strategy.BLE_ONLY)
                    .setFilter(builder.build())
                    .build();
        }

        // Only one registration may run at a time
        if (registering) {
            // A call arriving while another registration runs is dropped, not queued, so its UUIDs
            // are not applied and its callback gets no begin or end.
            return;
        }
        registering = true;

        // Last step of the chain; the finally ends the registration marker whether or not the
        // subscribe succeeded and even if logging throws.
        registered = new ResultCallback() {
            @Override
            public void onResult(Object param) {
                final Task<Void> task = (Task<Void>) param;
                registering = false;
                try {
                    if (task.isSuccessful()) {
                        PlotUtil.logDebug(context, logContext, "BeaconMonitoringService", "Monitoring for " + PlotUtil.checkNotNull((Collection) uuids) + " started");
                    } else {
                        PlotUtil.logDebug(context, logContext, "BeaconMonitoringService", "Failed to register beacons: %s", PlotUtil.failureReason(task.getException()));
                    }
                } finally {
                    callback.end("BeaconMonitoringService_registerBackgroundMonitoring");
                }
            }
        };

        //Execute first an unsubscribe task
        final ResultCallback subscribeHandler = new ResultCallback() {
            @Override
            public void onResult(Object param) {
                final Task<Void> result = (Task<Void>) param;

                // The subscribe runs only after a successful unsubscribe, with a fresh client and
                // the same PendingIntent and options; on failure nothing is subscribed,
                // registering is cleared and the marker is ended here. In both branches the log
                // context is then expired.
                if (result.isSuccessful()) {
                    final BeaconClient client = new BeaconClient();
                    final Task<Void> task = GoogleApiAvailability.getInstance().checkApiAvailability(client.client)
                            .continueWithTask(new SubscribeContinuation(client, intent, options));
                    taskRunner.awaitOrRun(task, registered);
                } else {
                    try {
                        registering = false;
                        PlotUtil.logDebug(context, logContext, "BeaconMonitoringService", "Failed to deregister beacons: %s", PlotUtil.failureReason(result.getException()));
                    } finally {
                        callback.end("BeaconMonitoringService_registerBackgroundMonitoring");
                    }
                }
                ((TriggerContextStore) scheduledNotifier).expireContexts(logContext);
            }
        };

        // Unsubscribing the same PendingIntent first drops the old filter before the new one is
        // added.
        final BeaconClient client = new BeaconClient();
        final Task<Void> result = GoogleApiAvailability.getInstance().checkApiAvailability(client.client)
                .continueWithTask(new UnsubscribeContinuation(client, intent));

        // The marker is begun and the log context closed before the task is handed to awaitOrRun,
        // so the handler's end and expireContexts come after them.
        callback.begin("BeaconMonitoringService_registerBackgroundMonitoring");
        ((TriggerContextStore) scheduledNotifier).closeContext(logContext);

        taskRunner.awaitOrRun(result, subscribeHandler);
    }

    /**
     * Same action, component and request code 0 on every call give equal PendingIntents, which
     * lets a later unsubscribe address the subscription made by an earlier call.
     */
    public final PendingIntent createTriggerIntent() {
        Intent intent = new Intent("com.calravik.internal.BeaconIntentHandler.beaconTrigger", null, context, PlotBroadcastHandler.class);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void setListener(TriggerMarker listener) {
        this.listener = listener;
    }

    /**
     * Only unsubscribes; it ignores the registering flag, so it may run alongside a requestUpdates
     * chain. The marker is ended before a failure is logged.
     */
    @Override
    public void handleRequest(BeaconCallback callback) {
        if (!((FeatureGate) permissionChecker).isEnabled()) {
            return;
        }

        PendingIntent intent = createTriggerIntent();
        BeaconClient client = new BeaconClient();
        Task<Void> task = GoogleApiAvailability.getInstance().checkApiAvailability(client.client)
                .continueWithTask(new UnsubscribeContinuation(client, intent));

        // Assumes the callback is an EventTracker.EventLogger.
        final EventTracker.EventLogger logger = (EventTracker.EventLogger) callback;

        logger.begin("BeaconMonitoringService_unregisterBackgroundMonitoring");

        taskRunner.awaitOrRun(task, new ResultCallback() {
            @Override
            public void onResult(Object param) {
                final Task<Void> task = (Task<Void>) param;
                logger.end("BeaconMonitoringService_unregisterBackgroundMonitoring");

                if (!task.isSuccessful()) {
                    PlotUtil.logError(context, "BeaconMonitoringService", "Failed to unregister for background monitoring: %s",
                            new Object[]{PlotUtil.failureReason(task.getException())});
                }
            }
        });

    }

    /**
     * Same action that createTriggerIntent sets and dispatch checks.
     */
    @Override
    public Collection<String> getActions() {
        return Collections.singletonList("com.calravik.internal.BeaconIntentHandler.beaconTrigger");
    }

    @Override
    public void dispatch(Intent intent, BeaconCallback callback) {
        if (!"com.calravik.internal.BeaconIntentHandler.beaconTrigger".equals(intent.getAction())) {
            return;
        }

        /* Hand the messages carried by the intent to the message listener */
        final BeaconClient client = new BeaconClient();

        taskRunner.runApiTask(client.client, new MessagesClientTask(), new MessageSubscribeListener(client, intent, messageListener));

        // Only the first broadcast after a flush schedules BeaconNotifier and keeps its callback;
        // later broadcasts only add beacons. With triggerIntervalMs 5000, broadcasts at 0 s and 2
        // s lead to one flush near 5 s, reported through the first callback.
        if (pendingCallback == null) {
            pendingCallback = callback;

            callback.begin("BeaconMonitoringService_trigger");
            ((TaskExecutor) scheduler).enqueueDelayed(new BeaconNotifier(this), triggerIntervalMs);
        }
    }

    /**
     * Wraps a MessagesClient built for the outer service's context; requestUpdates, handleRequest
     * and dispatch each build a new one.
     */
    public class BeaconClient {
        public MessagesClient client;
        public final BeaconMonitoringService service = BeaconMonitoringService.this;

        public BeaconClient() {
            MessagesOptions options = new MessagesOptions.Builder()
                    .setPermissions(2)
                    .build();
            client = Nearby.getMessagesClient(context, options);
        }
    }
}
