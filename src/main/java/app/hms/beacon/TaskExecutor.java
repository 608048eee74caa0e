/*
 * Executor that queues each runnable, wrapped as a named entry, on the handler's task runner
 * instead of running it inline.
 */
package app.hms.beacon;

import java.util.concurrent.Executor;

class TaskExecutor implements Executor {

    private final TaskResultHandler handler;

    TaskExecutor(TaskResultHandler handler) {
        this.handler=handler;
    }

    @Override
    public void execute(Runnable runnable) {
        ((app.datasync.TaskExecutor) handler.executor).enqueue(new RunnableWrapper(runnable));
    }
}
