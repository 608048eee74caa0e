/*
 * Runs Google Play services API calls and hands their result Task to a ResultCallback. runApiTask
 * first checks that the API is available, then applies the given function to the API object. An
 * unavailable API or a thrown exception becomes a failed Task, so the callback still receives a
 * result. awaitOrRun then either blocks the calling thread until the Task finishes (databaseMode)
 * or, on completion, queues the callback on the task runner, which must be a TaskExecutor.
 */
package app.geofence.monitor;

import android.content.Context;

import plot.core.TaskRunner;
import app.datasync.TaskEntryPoint;
import app.datasync.TaskExecutor;
import app.util.ResultCallback;
import app.util.ResultFunction;

import util.text.StringUtil;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.HasApiKey;
import app.util.PlotUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;

public final class GoogleThreadRunner {
    public final Context context;
    public final TaskRunner taskRunner;
    // When set, tasks are awaited on the calling thread instead of completing through the task runner.
    public boolean databaseMode = false;

    public GoogleThreadRunner(Context applicationContext, TaskRunner taskRunner) {
        if (taskRunner != null) {
            this.context = applicationContext;
            this.taskRunner = taskRunner;
            return;
        }
        // A null task runner throws NullPointerException; the context is not checked.
        throw null;
    }

    public final <A extends HasApiKey<?>, T> void runApiTask(final A api, final ResultFunction<A, Task<T>> function, final ResultCallback<Task<T>> callback) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        availability.checkApiAvailability(api).addOnCompleteListener(new OnCompleteListener<Void>() {
            // The listener is added without an executor, so under the Tasks API it runs on the
            // main thread.
            @Override
            public void onComplete(Task<Void> availabilityTask) {
                Task<T> executionResult;
                try {
                    if (availabilityTask.isSuccessful()) {
                        executionResult = function.apply(api);
                    } else {
                        Exception exception = availabilityTask.getException();
                        if (exception != null) {
                            executionResult = Tasks.forException(exception);
                        } else {
                            // A failed check that carries no exception still yields a failed Task
                            // with an exception, so the callback can read why it failed.
                            executionResult = Tasks.forException(new IllegalStateException("Unexpected failure"));
                        }
                    }
                } catch (Exception e) {
                    PlotUtil.logError(context, "GoogleThreadRunner", "Failed to run API task", e);
                    // An exception from the function is logged and turned into a failed Task
                    // instead of propagating into the Play services listener.
                    executionResult = Tasks.forException(e);
                }
                awaitOrRun(executionResult, callback);
            }
        });
    }

    public <T> void awaitOrRun(Task<T> task, final ResultCallback<Task<T>> callback) {
        if (callback == null) {
            throw null;
        }
        // Prefix of the queued entry's name, followed by the callback's class name.
        String wrapper = "GoogleDatabaseThreadRunnerAdapter:";

        if (databaseMode) {
            try {
                // Tasks.await throws ExecutionException for a failed Task. In this mode only a
                // successful Task reaches the callback, and a failure surfaces as a
                // RuntimeException.
                Tasks.await(task);
                callback.onResult(task);

            } catch (ExecutionException e) {
                throw new RuntimeException("Failed to wait for task result", e);

            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears, so code
                // further up can still see it.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Failed to wait for task result", e);
            }

        } else {
            task.addOnCompleteListener(new OnCompleteListener<T>() {
                @Override
                public void onComplete(final Task<T> task) {
                    TaskRunner taskRunner = GoogleThreadRunner.this.taskRunner;
                    TaskEntryPoint entry = new TaskEntryPoint() {

                        @Override
                        public String getName() {
                            return StringUtil.newBuilder(wrapper).append(callback.getClass().getName()).toString();
                        }

                        @Override
                        public void execute() {
                            // The completed Task is passed on unchanged, and the callback checks
                            // success or failure itself.
                            callback.onResult(task);
                        }
                    };

                    ((TaskExecutor) taskRunner).enqueue(entry);
                }
            });
        }
    }
}
