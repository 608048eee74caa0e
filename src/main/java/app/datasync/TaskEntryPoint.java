/*
 * QueuedTask that also has a name; TaskExecutor checks for this type on each task it takes from
 * the queue.
 */
package app.datasync;

public interface TaskEntryPoint extends QueuedTask {
    String getName();
}
