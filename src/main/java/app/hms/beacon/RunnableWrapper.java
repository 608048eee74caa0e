/*
 * Lets a plain Runnable be queued as a named task entry whose execution simply runs it.
 */
package app.hms.beacon;

import app.datasync.TaskEntryPoint;

class RunnableWrapper implements TaskEntryPoint {

    private final Runnable runnable;

    RunnableWrapper(Runnable runnable) {
        this.runnable=runnable;
    }

    @Override
    public String getName() {
        return "Executor:"+runnable.getClass().getName();
    }

    @Override
    public void execute() {
        runnable.run();
    }
}
