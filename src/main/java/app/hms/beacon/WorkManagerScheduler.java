/*
 * Schedules background work with AndroidX WorkManager and turns each run into listener calls.
 * setEnabled and setInterval manage two one-time jobs, a retry update whose delay grows with a
 * stored failure count and a dwell check; stop enqueues three periodic update jobs, and start
 * cancels every job this class tags. dispatch handles the work-trigger intent, using the job name
 * to choose between onAvailable and onUnavailable. Each enqueue or cancel result is observed
 * through the shared task result handler and logged only on failure.
 */
package app.hms.beacon;

import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;
import app.database.SettingsStore;
import app.datasync.TriggerContextStore;
import app.datasync.Marker;
import plot.location.LocationSource;
import app.logging.core.Preferences;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.util.Optional;
import app.util.ResultCallback;

import app.util.PlotUtil;
import com.google.common.util.concurrent.ListenableFuture;
import com.calravik.retail.android.PlotWorker;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class WorkManagerScheduler extends LocationSource implements ReceiverRegistry {
    private static final String TAG = "AndroidXWorkScheduler";

    private final Context context;
    private final Preferences settings;
    private final TaskResultHandler taskHandler;
    private final Marker jobTracker;

    public WorkManagerScheduler(Context context, Preferences settings, 
                                Marker jobTracker, TaskResultHandler taskHandler) {
        this.context=context;
        this.settings=settings;
        this.jobTracker=jobTracker;
        this.taskHandler=taskHandler;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling cancels only the retry job; the other jobs keep their schedules.
        if(!enabled)
        {
            try {
                observeWorkResult(WorkManager.getInstance(context).cancelUniqueWork("Plot-Retry-Dataupdate"),
                        "Plot-Retry-Dataupdate");
            } catch (Exception e) {
                PlotUtil.logError(context, TAG, "Failed to cancel task", e);
            }
        }
        else {
            // Back off one minute per recorded failure.
            final int backoffSeconds = ((SettingsStore) settings)
                    .getIntSetting("PLOT_NOTIFICATION_FAILURE_COUNT")
                    .orElse(0) * 60;
            WorkManager workManager = WorkManager.getInstance();
            // Delay is failure count × 60 s: a count of 3 gives 180 s, no stored count gives 0 and
            // the job runs without delay; REPLACE restarts the delay on every call.
            enqueueDelayedWork(workManager, backoffSeconds, NetworkType.CONNECTED,
                    "Plot-Retry-Dataupdate");
        }
    }

    @Override
    public void start() {
        // Every request built in this class carries the plotwork tag, so this clears the retry,
        // dwell and all three periodic jobs.
        WorkManager.getInstance(context).cancelAllWorkByTag("plotwork");
    }

    @Override
    public void stop() {
        WorkManager workManager = WorkManager.getInstance(context);

        // 3 h = 10,800 s, with a 1,800 s flex window at the end of each period.
        final long intervalSeconds = TimeUnit.HOURS.toSeconds(3);
        final long flexSeconds = TimeUnit.MINUTES.toSeconds(30);

        // The efficient update also needs charging and an unmetered network; the 8 h fallback
        // needs any connection; the 1 h refresh with 600 s flex needs no network.
        enqueuePeriodicWork(workManager, intervalSeconds, flexSeconds, NetworkType.UNMETERED, true,
        "Plot-Efficient-Dataupdate");
        enqueuePeriodicWork(workManager, TimeUnit.HOURS.toSeconds(8), flexSeconds, NetworkType.CONNECTED, false,
                "Plot-Fallback-Dataupdate");
        enqueuePeriodicWork(workManager, TimeUnit.HOURS.toSeconds(1), TimeUnit.MINUTES.toSeconds(10),
                NetworkType.NOT_REQUIRED, false, "Plot-Refresh");
    }

    @Override
    public void setInterval(long seconds) {
        // Zero or negative cancels the dwell check; a positive value schedules it once after that
        // many seconds.
        if(seconds<=0)
        {
            try {
                observeWorkResult(WorkManager.getInstance(context).cancelUniqueWork("Plot-Dwell-Check"),
                        "Plot-Dwell-Check");
            } catch (Exception e) {
                PlotUtil.logError(context, TAG, "Failed to cancel task", e);
            }
        }
        else {
            WorkManager workManager = WorkManager.getInstance();
            // REPLACE means a new interval discards the pending dwell check and starts a fresh
            // delay.
            enqueueDelayedWork(workManager, seconds, NetworkType.NOT_REQUIRED,
                    "Plot-Dwell-Check");
        }
    }

    private void enqueueDelayedWork(WorkManager workManager, long delaySeconds,
                                    NetworkType networkType, String workName) {
        OneTimeWorkRequest.Builder workBuilder = new OneTimeWorkRequest.Builder(PlotWorker.class)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS);
        workBuilder.setConstraints(buildConstraints(networkType, false));
        workBuilder.addTag("plotwork");
        workBuilder.setInputData(new Data.Builder()
                .putString("work-name", workName)
                .build());

        Operation operation = workManager
                .enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, workBuilder
                        .build());

        observeWorkResult(operation, workName);
    }

    private void enqueuePeriodicWork(WorkManager workManager,
                                     long intervalSeconds,
                                     long flexSeconds,
                                     NetworkType networkType,
                                     boolean chargingOnly,
                                     String workName) {
        PeriodicWorkRequest.Builder workBuilder = new PeriodicWorkRequest.Builder(PlotWorker.class,
                intervalSeconds, TimeUnit.SECONDS,
                flexSeconds, TimeUnit.SECONDS);
        workBuilder.setConstraints(buildConstraints(networkType, chargingOnly));
        workBuilder.addTag("plotwork");
        workBuilder.setInputData(new Data.Builder()
                .putString("work-name", workName)
                .build());

        // KEEP leaves an existing periodic job with the same name untouched, so enqueuing it again
        // does not reset its timing or constraints.
        Operation operation = workManager
                .enqueueUniquePeriodicWork(
                        workName,
                        ExistingPeriodicWorkPolicy.KEEP,
                        workBuilder.build());

        observeWorkResult(operation, workName);
    }

    /**
     * In synchronous mode it blocks on the future and then lets the callback read the finished
     * result; otherwise the callback is queued on the task runner once the future completes.
     */
    public void observeWorkResult(Operation operation, final String workName) {
        TaskResultHandler handler = taskHandler;
        ListenableFuture<Operation.State.SUCCESS> future = operation.getResult();

        ResultCallback<ListenableFuture<Operation.State.SUCCESS>> callback =
                new ResultCallback<ListenableFuture<Operation.State.SUCCESS>>() {
                    @Override
                    public void onResult(ListenableFuture<Operation.State.SUCCESS> argument) {
                        try {
                            // The future is already complete here, so get() returns or throws at
                            // once; only a failure is logged.
                            argument.get();
                        } catch (Exception e) {
                            PlotUtil.logError(context, TAG, "Failed to register for: " + workName, e);
                        }
                    }
                };

        if (handler.synchronous) {
            try {
                future.get();
            } catch (Exception e) {
                // The callback reads the future again and reports the failure.
            } finally {
                callback.onResult(future);
            }
        } else {
            // The listener runs through TaskExecutor, so the log call happens on the task runner
            // rather than on WorkManager's thread.
            future.addListener(new CompletionRunnable(callback, future), new TaskExecutor(handler));
        }
    }

    @Override
    public Collection<String> getActions() {
        // The two intent actions dispatch handles; any other action does nothing there.
        return Arrays.asList("com.calravik.work-trigger", "com.calravik.work-initialize");
    }

    @Override
    public void dispatch(Intent intent, BeaconCallback callback) {
        // A null or unknown job name makes no listener call, but the trigger context is still
        // created and expired.
        if("com.calravik.work-trigger".equals(intent.getAction())) {
            String workName = intent.getStringExtra("extra-work-name");
            Optional<PlotContext> triggerContext =
                    ((TriggerContextStore) jobTracker).createContext(TriggerSource.TRIGGER_JOB, WorkManagerScheduler.class);

            PlotUtil.logDebug(context, triggerContext, TAG, "Starting in background for task: %s", workName);

            // Each retry run counts as another failure, lengthening the next back-off.
            if ("Plot-Retry-Dataupdate".equals(workName)) {
                // With a stored count of 2 this writes 3, so the next setEnabled(true) waits 180
                // s.
                final int currentAttempt = ((SettingsStore) settings)
                        .getIntSetting("PLOT_NOTIFICATION_FAILURE_COUNT")
                        .orElse(0);

                ((SettingsStore) settings).putIntSetting("PLOT_NOTIFICATION_FAILURE_COUNT", currentAttempt + 1);
            }

            // All three data-update jobs end the same way: onUnavailable is called and the
            // fallback job is enqueued.
            if ("Plot-Efficient-Dataupdate".equals(workName)
                    || "Plot-Fallback-Dataupdate".equals(workName)
                    || "Plot-Retry-Dataupdate".equals(workName)) {

                listener.onUnavailable(callback, triggerContext);
                // 8 * 3600 = 28,800 s and 30 * 60 = 1,800 s match stop(); with KEEP an already
                // scheduled fallback keeps its timing.
                enqueuePeriodicWork(WorkManager.getInstance(),
                        8 * 3600, 30 * 60,
                        NetworkType.CONNECTED, false,
                        "Plot-Fallback-Dataupdate");

            } else if ("Plot-Refresh".equals(workName)) {
                // Refresh and dwell-check runs both call onAvailable.
                listener.onAvailable(callback, triggerContext);
            } else if ("Plot-Dwell-Check".equals(workName)) {
                listener.onAvailable(callback, triggerContext);
            }

            ((TriggerContextStore) jobTracker).expireContexts(triggerContext);
        } else if("com.calravik.work-initialize".equals(intent.getAction())) {
            // Initialization enqueues the periodic jobs through stop(); KEEP leaves any already
            // scheduled ones as they are.
            stop();
        }
    }

    /**
     * Only the network type and charging requirement are set; all other constraints keep
     * WorkManager defaults.
     */
    private Constraints buildConstraints(NetworkType networkType, boolean chargingOnly) {
        return new Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .setRequiresCharging(chargingOnly)
                .build();
    }
}
