/*
 * Wraps a Runnable as a named TaskEntryPoint so that a task runner can queue it. The name is
 * "Executor:" followed by the runnable's class name.
 */
package app.geofence.monitor;

import app.datasync.TaskEntryPoint;

import util.text.StringUtil;

public class ExecutorTask implements TaskEntryPoint {

    public final Runnable runnable;

    public ExecutorTask(Runnable command) {
        this.runnable = command;
    }

    @Override
    public String getName() {
        return StringUtil.newBuilder("Executor:").append(runnable.getClass().getName()).toString();
    }

    @Override
    public void execute() {
        this.runnable.run();
    }
}
