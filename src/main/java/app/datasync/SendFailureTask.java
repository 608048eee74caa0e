/*
 * Queued handler for a failed event send. On the task runner it logs the exception against the
 * coordinator's context, hides the session's sticky notification, then reports true with the log
 * context to the session's callback.
 */
package app.datasync;

import android.content.Context;

import app.util.Optional;
import app.util.PlotUtil;

public class SendFailureTask implements QueuedTask {
    public final SyncCoordinator.Session session;
    public final Exception failure;
    public final Optional logContext;

    public SendFailureTask(SyncCoordinator.Session session, Exception exception, Optional logContext) {
        this.session = session;
        this.failure = exception;
        this.logContext = logContext;
    }

    @Override
    public void execute() {
        Context context = session.coordinator().context;
        PlotUtil.logError(context, "BasicNotificationService", "Failed to send events", failure);
        session.hideNotification();
        session.callback.onResult(true, logContext);
    }
}
