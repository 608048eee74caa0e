/*
 * Adapts GoogleThreadRunner's task runner to java.util.concurrent.Executor by wrapping each
 * Runnable in an ExecutorTask and enqueuing it. The runner's task runner must be a TaskExecutor.
 */
package app.geofence.monitor;

import plot.core.TaskRunner;
import app.datasync.TaskExecutor;

import java.util.concurrent.Executor;

public class ThreadRunnerExecutor implements Executor {

    public final GoogleThreadRunner runner;

    public ThreadRunnerExecutor(GoogleThreadRunner threadRunner) {
        this.runner = threadRunner;
    }

    @Override
    public void execute(Runnable command) {
        TaskRunner scheduler = runner.taskRunner;
        ExecutorTask runnable = new ExecutorTask(command);
        ((TaskExecutor) scheduler).enqueue(runnable);
    }
}
