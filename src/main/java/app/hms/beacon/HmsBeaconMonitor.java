/*
 * Monitors iBeacons through the HMS Nearby message engine and reports found and lost beacons to a
 * listener in batches. requestUpdates first removes any earlier registration tied to the shared
 * broadcast PendingIntent, then registers the given UUIDs with that same intent; the registering
 * flag stops overlapping attempts. When the broadcast arrives, dispatch has the engine decode it
 * into onFound and onLost events, which accumulate in pendingAdded and pendingRemoved. dispatch
 * then schedules one BeaconCallbackTask after delay, and that task reports both sets to
 * callbackSink, so setListener must have been called before a trigger is dispatched.
 */
package app.hms.beacon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import plot.core.BeaconCallback;
import plot.core.TaskRunner;
import plot.core.ReceiverRegistry;
import app.datasync.Marker;
import app.datasync.TriggerContextStore;
import app.datasync.TaskExecutor;
import app.geofence.monitor.TriggerMarker;
import plot.location.TriggerRegistry;
import app.plot.model.BeaconTrigger;
import app.plot.model.PlotContext;

import app.util.FeatureGate;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.ResultCallback;

import app.util.PlotUtil;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.nearby.Nearby;
import com.huawei.hms.nearby.message.GetOption;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.MessageEngine;
import com.huawei.hms.nearby.message.MessageHandler;
import com.huawei.hms.nearby.message.MessageOption;
import com.huawei.hms.nearby.message.MessagePicker;
import com.huawei.hms.nearby.message.Policy;
import com.calravik.retail.android.PlotBroadcastHandler;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class HmsBeaconMonitor implements TriggerRegistry, ReceiverRegistry {

    /**
     * Receives each engine Task together with the ResultCallback that handles it; both
     * registration steps and unregistering go through it.
     */
    public final TaskResultHandler taskRunner;
    /**
     * Used only to schedule the delayed BeaconCallbackTask.
     */
    public final TaskRunner executor;
    /**
     * Checked as a FeatureGate; when it is disabled, requestUpdates and handleRequest return
     * without doing anything.
     */
    public final PermissionChecker gate;
    /**
     * Passed to enqueueDelayed, so triggers that arrive within this delay are merged into one
     * report; its unit is the executor's.
     */
    public final int delay;
    /**
     * Non-null while a report is scheduled: dispatch sets it and BeaconCallbackTask resets it to
     * null.
     */
    public BeaconCallback activeCallback = null;
    /**
     * Beacons seen since the last report; filled by messageHandler and emptied by
     * BeaconCallbackTask.
     */
    public Set<BeaconTrigger> pendingAdded = new HashSet();
    /**
     * Beacons lost since the last report, with the same lifecycle as pendingAdded.
     */
    public Set<BeaconTrigger> pendingRemoved = new HashSet();
    /**
     * Used as a TriggerContextStore: the context is closed before re-registration and expired once
     * the deregistration step completes.
     */
    public final Marker registry;
    /**
     * Receives the batched reports and is cast to BeaconService when the task runs.
     */
    public TriggerMarker callbackSink;
    /**
     * Events are only collected here; BeaconCallbackTask reports and clears both sets.
     */
    public final MessageHandler messageHandler = new MessageHandler() {
        @Override
        public void onFound(Message message) {
            pendingAdded.add(toBeaconTrigger(message));
        }

        @Override
        public void onLost(Message message) {
            pendingRemoved.add(toBeaconTrigger(message));
        }

        /**
         * An iBeacon id is a 16-byte UUID plus 2-byte major and 2-byte minor; masking reads major
         * and minor as unsigned values.
         */
        public final BeaconTrigger toBeaconTrigger(Message message) {
            // The content must hold at least 20 bytes in this order, or the reads below throw
            // BufferUnderflowException.
            ByteBuffer id = ByteBuffer.wrap(message.getContent());
            // The first eight bytes form the most significant half of the UUID and the next eight
            // the least.
            UUID uuid = new UUID(id.getLong(), id.getLong());
            // For example, a major stored as bytes 0xFF 0xFE reads as the short -2, and masking
            // turns it into 65534.
            int major = id.getShort() & 0xffff;
            int minor = id.getShort() & 0xffff;
            return new BeaconTrigger(uuid, major, minor);
        }
    };
    public EngineSource engine;
    /**
     * True from the start of a registration attempt until it finishes; a requestUpdates call in
     * that window returns early and never begins its callback.
     */
    public boolean registering = false;
    public Context context;

    public HmsBeaconMonitor(
            Context context,
            TaskResultHandler taskRunner,
            TaskRunner executor,
            PermissionChecker gate,
            int delay,
            Marker registry) {
        this.context = context;
        this.taskRunner = taskRunner;
        this.executor = executor;
        this.gate = gate;
        this.delay = delay;
        this.registry = registry;
    }

    /**
     * Registration takes two asynchronous steps, unget then get. Once begun, the callback is ended
     * exactly once, by whichever path finishes the attempt.
     */
    @Override
    public void requestUpdates(Collection<UUID> beaconUUIDs, final BeaconCallback callback, final Optional<PlotContext> contextOpt) {
        if (!((FeatureGate) this.gate).isEnabled()) {
            return;
        }
        // Each UUID is added with a null major and minor, so the filter names only the UUIDs.
        MessagePicker.Builder builder = new MessagePicker.Builder();
        for (UUID id : beaconUUIDs) {
            builder.includeIBeaconIds(id, null, null);
        }
        final GetOption option = new GetOption.Builder()
                .setPolicy(Policy.DEFAULT)
                .setPicker(builder.build())
                .build();
        final PendingIntent intent = createPendingIntent();
        if (this.registering) {
            return;
        }
        this.registering = true;
        final ResultCallback registerCallback = new ResultCallback() {
            @Override
            public void onResult(Object object) {
                Task task = (Task) object;
                HmsBeaconMonitor.this.registering = false;
                try {
                    if (task.isSuccessful()) {
                        PlotUtil.logDebug(HmsBeaconMonitor.this.context, contextOpt, "HmsBeaconMonitoring", "Monitoring for beacons: " + PlotUtil.checkNotNull((Collection) beaconUUIDs) + " started");
                    } else {
                        PlotUtil.logDebug(HmsBeaconMonitor.this.context, contextOpt, "HmsBeaconMonitoring", "Failed to register beacons: %s", PlotUtil.failureReason(task.getException()));
                    }
                } finally {
                    callback.end("HmsBeaconMonitoring_registerBackgroundMonitoring");
                }
            }
        };
        // The previous registration is removed first; the new one is made once that is done.
        ResultCallback deregisterCallback = new ResultCallback() {
            @Override
            public void onResult(Object object) {
                Task result = (Task) object;
                if (result.isSuccessful()) {
                    // getEngine returns the same engine that performed the unget. The fresh
                    // PendingIntent is equivalent to the one just removed because it uses the same
                    // action, receiver and request code.
                    MessageEngine engine = ((MessageEngineHolder) getEngine()).engine;
                    Task<Void> task = engine.get(createPendingIntent(), option);
                    taskRunner.handleTaskResult(task, registerCallback);
                } else {
                    try {
                        registering = false;
                        PlotUtil.logDebug(context, contextOpt, "HmsBeaconMonitoring", "Failed to deregister beacons: %s", PlotUtil.failureReason(result.getException()));
                    } finally {
                        callback.end("HmsBeaconMonitoring_registerBackgroundMonitoring");
                    }
                }
                ((TriggerContextStore) registry).expireContexts(contextOpt);
            }
        };
        Task<Void> deregisterTask = ((MessageEngineHolder) getEngine()).engine.unget(intent);
        // Begun before the deregistration result is handled, so either branch of
        // deregisterCallback can end it.
        callback.begin("HmsBeaconMonitoring_registerBackgroundMonitoring");
        ((TriggerContextStore) registry).closeContext(contextOpt);
        this.taskRunner.handleTaskResult(deregisterTask, deregisterCallback);
    }

    /**
     * Builds the engine holder lazily on first use and reuses it, so every unget, get and
     * handleIntent goes to one MessageEngine.
     */
    public final EngineSource getEngine() {
        if (this.engine == null) {
            this.engine = new MessageEngineHolder();
        }
        return this.engine;
    }

    /**
     * Request code 0 plus the fixed action and receiver make every call return an equivalent
     * PendingIntent, which lets unget remove a registration made by an earlier call. FLAG_MUTABLE
     * allows extras to be filled in when the intent is sent.
     */
    public final PendingIntent createPendingIntent() {
        Intent intent = new Intent("com.calravik.internal.BeaconIntentHandler.beaconTrigger", null, context, PlotBroadcastHandler.class);
        return PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void setListener(TriggerMarker listener) {
        this.callbackSink = listener;
    }

    /**
     * Stops background monitoring by removing the registration for the shared PendingIntent. The
     * callback ends as soon as the task completes, whatever its outcome, and a failure is only
     * logged.
     */
    @Override
    public void handleRequest(final BeaconCallback callback) {
        if (!((FeatureGate) this.gate).isEnabled()) {
            return;
        }
        PendingIntent intent = createPendingIntent();
        MessageEngine engine = ((MessageEngineHolder) getEngine()).engine;
        Task<Void> deregisterTask = engine.unget(intent);
        callback.begin("HmsBeaconMonitoring_unregisterBackgroundMonitoring");
        this.taskRunner.handleTaskResult(deregisterTask, new ResultCallback() {
            @Override
            public void onResult(Object object) {
                Task task = (Task) object;
                callback.end("HmsBeaconMonitoring_unregisterBackgroundMonitoring");
                if (!task.isSuccessful()) {
                    PlotUtil.logError(context, "HmsBeaconMonitoring", "Failed to unregister for background monitoring: %s", new Object[]{PlotUtil.failureReason(task.getException())});
                }
            }
        });
    }

    /**
     * The single action routed to dispatch; it must match the action built in createPendingIntent.
     */
    @Override
    public Collection<String> getActions() {
        return Collections.singletonList("com.calravik.internal.BeaconIntentHandler.beaconTrigger");
    }

    /**
     * Intents with any other action are ignored and the callback is left untouched.
     */
    @Override
    public void dispatch(final Intent intent, BeaconCallback callback) {
        if ("com.calravik.internal.BeaconIntentHandler.beaconTrigger".equals(intent.getAction())) {
            ((MessageEngineHolder) getEngine()).engine.handleIntent(intent, messageHandler);
            // Only one delayed report is pending at a time; later triggers join it.
            if (this.activeCallback == null) {
                // This callback stays begun until the scheduled task ends it; callbacks from
                // triggers that arrive in the meantime are never begun.
                this.activeCallback = callback;
                callback.begin("HmsBeaconMonitoring_trigger");
                ((TaskExecutor) this.executor).enqueueDelayed(new BeaconCallbackTask(this), this.delay);
            }
        }
    }

    /**
     * Marker type for the lazily built engine; callers cast it to MessageEngineHolder to reach the
     * engine.
     */
    public interface EngineSource {
    }

    public class MessageEngineHolder implements EngineSource {
        public MessageEngine engine;

        public MessageEngineHolder() {
            // Default message options are used, and the monitor's context is captured from the
            // enclosing instance.
            MessageOption options = new MessageOption.Builder().build();
            this.engine = Nearby.getMessageEngine(context, options);
        }
    }
}
