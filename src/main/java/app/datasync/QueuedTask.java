/*
 * Unit of work that TaskExecutor queues and runs on its handler thread; instances also key the
 * executor's pending map of delayed runnables.
 */
package app.datasync;

public interface QueuedTask {
    void execute();
}
