/*
 * Delivers a platform task's result to a callback either by blocking until it completes or by
 * registering a completion listener, chosen per call by the synchronous flag.
 */
package app.hms.beacon;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;

import plot.core.TaskRunner;
import app.util.ResultCallback;

import java.util.concurrent.ExecutionException;

final class TaskResultHandler {

    /**
     * When true, handleTaskResult blocks the calling thread; the default is asynchronous delivery.
     */
    boolean synchronous=false;
    final TaskRunner executor;

    TaskResultHandler(TaskRunner executor) {
        if (executor == null) { throw null; }
        this.executor = executor;
    }

    <T> void handleTaskResult(final Task<T> task,
                                     final ResultCallback<Task<T>> callback) {
        if (callback == null) { throw null; }
        if(synchronous) {
            try {
                // A failed task makes await throw, so the callback is skipped and the caller gets
                // a RuntimeException instead.
                Tasks.await(task);
                callback.onResult(task);

            } catch (ExecutionException e) {
                throw new RuntimeException("Failed to wait for task result", e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing so code further up can still see
                // it.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Failed to wait for task result", e);
            }
        } else {
            task.addOnCompleteListener(new OnCompleteListener<T>() {
                @Override
                public void onComplete(Task<T> task) {
                    callback.onResult(task);
                }
            });
        }
    }
}
