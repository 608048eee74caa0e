/*
 * Clears account data after any pending events are dealt with: the coordinator's event store is
 * read on dispatch, and an empty set reports success at once, while a non-empty set is passed to
 * SyncCoordinator.runSync with the trigger, listener and log context.
 */
package app.datasync;

import app.database.SqlEventStore;
import app.plot.model.Event;
import app.plot.model.TriggerSource;
import app.util.Optional;
import java.util.Set;

public class ClearAccountHandler implements SyncCoordinator.TaskDispatcher {

    public final Optional logContext;
    public final TriggerSource trigger;
    public final SyncCoordinator coordinator;

    public ClearAccountHandler(SyncCoordinator coordinator, final Optional logContext, final TriggerSource trigger) {
        this.coordinator = coordinator;
        this.logContext = logContext;
        this.trigger = trigger;
    }

    @Override
    public void dispatch(final CallbackContract.ResultCallback listener) {
        // The cast requires the coordinator's eventStore to be a SqlEventStore; any other store
        // type throws ClassCastException here.
        final Set<Event> events = ((SqlEventStore)coordinator.eventStore).getEvents();
        if (events.isEmpty()) {
            // With nothing to sync, success is reported directly with the stored log context.
            listener.onResult(true, logContext);
        } else {
            // Pending events go through runSync first, which receives the listener and log context
            // instead of them being reported here.
            SyncCoordinator.runSync(
                coordinator,
                events,
                null,
                null,
                null,
                trigger,
                listener,
                logContext);
        }
    }
}
