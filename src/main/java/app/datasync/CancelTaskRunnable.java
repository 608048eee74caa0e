package app.datasync;

public class CancelTaskRunnable implements Runnable {
    public final TaskExecutor runner;
    public final Task2 task;

    public CancelTaskRunnable(TaskExecutor runner, Task2 task) {
        this.runner = runner;
        this.task = task;
    }

    @Override
    public void run() {
        // Does nothing if the delayed task already ran, was already cancelled or was never
        // scheduled.
        Runnable runnable = this.runner.pending.remove(this.task);
        if (runnable != null) {
            this.runner.handler.removeCallbacks(runnable);
        }
    }
}
