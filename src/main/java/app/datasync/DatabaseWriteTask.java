package app.datasync;

import app.database.SqlEventStore;
import app.plot.model.Event;
import app.plot.model.PlotContext;
import app.util.Optional;

import java.util.Set;

/**
 * Deletes the given events, then passes the log context on to the owning session.
 */
public class DatabaseWriteTask implements QueuedTask {

   public DatabaseWriteTask(SyncCoordinator.Session owner, final Set<Event> eventsToClear, final Optional<PlotContext> logContext) {
        super();
        this.owner = owner;
        this.items = eventsToClear;
        this.logContext = logContext;
    }

    @Override
    public void execute() {
        // The delete runs first, so pending events are sent only once the rows are gone.
        try {
            ((SqlEventStore) owner.coordinator().eventStore).deleteEvents(items);
            SyncCoordinator.Session.sendPendingEvents(owner, logContext);
        } catch (Throwable t) {
            // the notification is only hidden when the write fails
            owner.hideNotification();
            // The notification is hidden, then the same throwable is rethrown to the caller.
            throw t;
        }
    }

    public final SyncCoordinator.Session owner;
    public final Set<Event> items;
    public final Optional<PlotContext> logContext;
}
