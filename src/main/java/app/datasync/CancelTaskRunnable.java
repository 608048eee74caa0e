/*
 * Cancels a task that TaskExecutor.enqueueDelayed scheduled. It removes the task's entry from the
 * executor's pending map and, only if an entry was found, takes that runnable off the handler so
 * the task is never enqueued.
 */
package app.datasync;

public class CancelTaskRunnable implements Runnable {
    public final TaskExecutor runner;
    public final QueuedTask task;

    public CancelTaskRunnable(TaskExecutor runner, QueuedTask task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void run() {
        Runnable runnable = this.runner.pending.remove(this.task);
        if (runnable != null) {
            // A null result means no entry was recorded for the task, so there is nothing to take
            // off the handler.
            this.runner.handler.removeCallbacks(runnable);
        }
    }
}
