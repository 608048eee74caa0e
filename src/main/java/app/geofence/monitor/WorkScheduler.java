/*
 * Schedules PlotWorker jobs through WorkManager and handles the broadcasts those jobs send back.
 * Each job is unique by name, is tagged "plotwork" and carries its name as "work-name" input.
 * setEnabled schedules or cancels the retry job, setInterval schedules or cancels the dwell check,
 * start cancels every tagged job, and stop enqueues three periodic data jobs. Each enqueue or
 * cancel outcome passes to observeEnqueue, which waits for it or listens for it depending on the
 * thread runner's databaseMode. dispatch maps a finished job to listener calls inside a trigger
 * context.
 */
package app.geofence.monitor;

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

import app.util.PlotUtil;
import com.google.common.util.concurrent.ListenableFuture;
import com.calravik.retail.android.PlotWorker;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import app.util.Optional;
import app.util.ResultCallback;
import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;
import app.database.SettingsStore;
import app.datasync.Marker;
import app.datasync.TriggerContextStore;
import plot.location.LocationSource;
import app.logging.core.Preferences;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;

/**
 * Schedules background work through WorkManager and handles the
 * intents that the scheduled work sends back.
 */
public class WorkScheduler extends LocationSource
        implements ReceiverRegistry {
    public final Context context;
    public final Preferences config;
    public final Marker taskRegistry;
    public final GoogleThreadRunner threadRunner;

    public WorkScheduler(Context context,
                         Preferences config,
                         Marker taskRegistry,
                         GoogleThreadRunner threadRunner) {
        this.context = context;
        this.config = config;
        this.taskRegistry = taskRegistry;
        this.threadRunner = threadRunner;
    }

    /**
     * Enabling always re-enqueues the retry job. Disabling cancels only that job and leaves the
     * periodic ones in place.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (!enabled) {
            // Cancel the pending retry task.
            try {
                Operation cancelOperation = WorkManager.getInstance().cancelUniqueWork("Plot-Retry-Dataupdate");
                // The cancel operation is observed like an enqueue, so a failed cancel is logged
                // with the job name.
                observeEnqueue(cancelOperation, "Plot-Retry-Dataupdate");
            } catch (Exception e) {
                // Log in case of failure.
                PlotUtil.logError(context, "AndroidXWorkScheduler", "Failed to cancel task", e);
            }
            return;
        }
        // Run retry sync depending on how many notifications failed.
        Integer syncFailureCount = ((SettingsStore) config).getIntSetting(
                "PLOT_NOTIFICATION_FAILURE_COUNT")
                .orElse(0);
        // The delay grows by 60 seconds per recorded failure. For example, 3 failures give 180
        // seconds, and 0 runs the job without delay.
        int delaySeconds = syncFailureCount * 60;
        WorkManager workManager = WorkManager.getInstance();
        // Actually schedule the task.
        enqueueOneTime(workManager, delaySeconds, NetworkType.CONNECTED, "Plot-Retry-Dataupdate");
    }

    @Override
    public void start() {
        // Cancels every job this class enqueues, one-time and periodic, since all of them carry
        // the "plotwork" tag.
        WorkManager.getInstance().cancelAllWorkByTag("plotwork");
    }

    @Override
    public void stop() {
        // Each job uses the KEEP policy, so one already enqueued under the same name is left as
        // is. Periods and flex windows: 10800 s with 1800 s, 28800 s with 1800 s, and 3600 s with
        // 600 s.
        WorkManager workManager = WorkManager.getInstance();
        // Efficient data updates: unmetered network and charging required.
        enqueuePeriodic(workManager, 60 * 60 * 3L, 60 * 30L,
                NetworkType.UNMETERED, true, "Plot-Efficient-Dataupdate");
        // Fallback data updates: any network connection, less frequent.
        enqueuePeriodic(workManager, 60 * 60 * 8L, 60 * 30L,
                NetworkType.CONNECTED, false, "Plot-Fallback-Dataupdate");
        // Periodic refresh without network requirement.
        enqueuePeriodic(workManager, 60 * 60 * 1L, 60 * 10L,
                NetworkType.NOT_REQUIRED, false, "Plot-Refresh");
    }

    @Override
    public void setInterval(long seconds) {
        // Zero or a negative interval cancels the dwell check instead of scheduling it.
        if (seconds <= 0) {
            try {
                Operation cancelOperation = WorkManager.getInstance()
                        .cancelUniqueWork("Plot-Dwell-Check");
                observeEnqueue(cancelOperation, "Plot-Dwell-Check");
            } catch (Exception e) {
                PlotUtil.logError(context, "AndroidXWorkScheduler", "Failed to cancel task", e);
            }
            return;
        }
        WorkManager workManager = WorkManager.getInstance();
        // Schedule a one-off dwell check after the given delay.
        enqueueOneTime(workManager, seconds, NetworkType.NOT_REQUIRED, "Plot-Dwell-Check");
    }

    public final void enqueueOneTime(
            WorkManager workManager, long sec, NetworkType network, String taskName) {
        // REPLACE means a second call for the same name drops the pending job and restarts its
        // delay. Charging is never required for one-time jobs.
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PlotWorker.class);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(network)
                .setRequiresCharging(false)
                .build();
        builder.setConstraints(constraints);
        builder.setInitialDelay(sec, TimeUnit.SECONDS);
        builder.addTag("plotwork");
        // The worker receives the job name under the "work-name" key.
        Data input = new Data.Builder().putString("work-name", taskName).build();
        builder.setInputData(input);
        OneTimeWorkRequest request = builder.build();
        Operation operation = workManager.enqueueUniqueWork(
                taskName, ExistingWorkPolicy.REPLACE, request);
        observeEnqueue(operation, taskName);
    }

    public final void enqueuePeriodic(WorkManager workManager,
                                      long sec, long flexSeconds, NetworkType type, boolean charging,
                                      String taskName) {
        // With a flex window, WorkManager runs the job within the last flexSeconds of each period.
        PeriodicWorkRequest.Builder builder =
                new PeriodicWorkRequest.Builder(PlotWorker.class, sec, TimeUnit.SECONDS,
                        flexSeconds, TimeUnit.SECONDS);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(type)
                .setRequiresCharging(charging)
                .build();
        builder.setConstraints(constraints);
        builder.addTag("plotwork");
        Data input = new Data.Builder().putString("work-name", taskName).build();
        builder.setInputData(input);
        PeriodicWorkRequest request = builder.build();
        // KEEP drops this request if a job with the same name already exists, which is why
        // dispatch cancels the fallback job before re-enqueueing it.
        Operation operation = workManager.enqueueUniquePeriodicWork(
                taskName, ExistingPeriodicWorkPolicy.KEEP, request);
        observeEnqueue(operation, taskName);
    }

    public final void observeEnqueue(Operation operation, final String taskName) {
        GoogleThreadRunner taskHandler = this.threadRunner;
        ListenableFuture<Operation.State.SUCCESS> result = operation.getResult();
        // get() rethrows a failed operation's error, which is then logged with the job name.
        ResultCallback callback = new ResultCallback() {
            @Override public void onResult(Object param) {
                ListenableFuture<Operation.State.SUCCESS> task =
                        (ListenableFuture<Operation.State.SUCCESS>) param;
                try {
                    task.get();
                } catch (Exception e) {
                    PlotUtil.logError(context, "AndroidXWorkScheduler",
                            "Failed to register for: " + taskName, e);
                }
            }
        };
        if (taskHandler.databaseMode) {
            // Wait for the result here; the callback reports a failure.
            try {
                // Whether get succeeds or throws, the finally block runs the callback. The
                // callback's own get then either returns at once or rethrows the same failure and
                // logs it, so the return in catch only ends the method after that.
                result.get();
            } catch (Exception e) {
                return;
            } finally {
                callback.onResult(result);
            }
        } else {
            // Otherwise the callback runs when the future completes, on an executor backed by the
            // thread runner.
            result.addListener(new CallbackRunnable(callback, result), new ThreadRunnerExecutor(taskHandler));
        }
    }

    /**
     * Actions this receiver handles.
     */
    @Override
    public Collection<String> getActions() {
        // The first action reports a finished job; the second re-enqueues the periodic jobs.
        return Arrays.asList("com.calravik.work-trigger", "com.calravik.work-initialize");
    }

    /**
     * @param intent Intent to dispatch.
     * @param beaconCallback Handler to dispatch the intent to.
     */
    @Override
    public void dispatch(Intent intent, BeaconCallback beaconCallback) {
        if ("com.calravik.work-trigger".equals(intent.getAction())) {
            // The job name is read from the "extra-work-name" extra. A missing extra gives null,
            // and null matches none of the names below.
            String taskName = intent.getStringExtra("extra-work-name");
            Optional<PlotContext> triggerContext =
                    ((TriggerContextStore) taskRegistry).createContext(TriggerSource.TRIGGER_JOB, WorkScheduler.class);
            PlotUtil.logDebug(context, triggerContext, "AndroidXWorkScheduler",
                    "Starting in background for task: %s", taskName);
            // Increment notification failure count for notification sync.
            if ("Plot-Retry-Dataupdate".equals(taskName)) {
                // Each run of the retry job raises the stored count by one, so a later
                // setEnabled(true) waits 60 seconds longer. For example, a stored 2 becomes 3,
                // giving 180 seconds.
                int failureCount = ((SettingsStore) config)
                        .getIntSetting("PLOT_NOTIFICATION_FAILURE_COUNT")
                        .orElse(0);
                ((SettingsStore) config)
                        .putIntSetting("PLOT_NOTIFICATION_FAILURE_COUNT", failureCount + 1);
            }
            // The retry and data-update jobs report onUnavailable to the inherited listener.
            if ("Plot-Efficient-Dataupdate".equals(taskName) ||
                    "Plot-Fallback-Dataupdate".equals(taskName) ||
                    "Plot-Retry-Dataupdate".equals(taskName)) {
                listener.onUnavailable(beaconCallback, triggerContext);
                // Re-schedule the fallback data update: the pending one is cancelled so that KEEP
                // enqueues it anew and its period restarts.
                WorkManager.getInstance().cancelUniqueWork("Plot-Fallback-Dataupdate");
                enqueuePeriodic(WorkManager.getInstance(), 60 * 60 * 8L, 60 * 30L,
                        NetworkType.CONNECTED, false, "Plot-Fallback-Dataupdate");

            } else if ("Plot-Refresh".equals(taskName)) {
                // The refresh and dwell-check jobs report onAvailable. A job with any other name
                // only opens and expires a trigger context.
                listener.onAvailable(beaconCallback, triggerContext);
            } else if ("Plot-Dwell-Check".equals(taskName)) {
                listener.onAvailable(beaconCallback, triggerContext);
            }
            ((TriggerContextStore) taskRegistry).expireContexts(triggerContext);
        } else {
            // Any other action is ignored. Calling stop() only adds periodic jobs that are
            // missing, because KEEP leaves existing ones in place.
            if ("com.calravik.work-initialize".equals(intent.getAction())) {
                stop();
            }
        }
    }
}
