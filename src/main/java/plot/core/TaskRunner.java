package plot.core;

/**
 * The SDK's task runner as the components hold it; they cast it to app.datasync.TaskExecutor to
 * enqueue work.
 */
public interface TaskRunner {
}
