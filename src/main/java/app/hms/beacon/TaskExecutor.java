package app.hms.beacon;

import app.datasync.TaskQueue;

import java.util.concurrent.Executor;

/**
 * Runs WorkManager listeners by queueing them as tasks on the handler's executor instead of
 * running them inline.
 */
class TaskExecutor implements Executor {

    private final TaskResultHandler handler;

    TaskExecutor(TaskResultHandler handler) {
        this.handler=handler;
    }

    @Override
    public void execute(Runnable runnable) {
        ((TaskQueue) handler.executor).addTask(new RunnableWrapper(runnable));
    }
}
