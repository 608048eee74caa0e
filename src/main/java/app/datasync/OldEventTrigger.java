/*
 * A sync task that runs SyncCoordinator.runSync over the full set of stored events, with no
 * location, accuracy or notification version. It reports false to the callback, without syncing,
 * when no event predates the suspend interval, including when there are no events.
 */
package app.datasync;

import app.database.SqlEventStore;
import app.plot.model.Event;
import app.plot.model.TriggerSource;
import app.util.Optional;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class OldEventTrigger implements SyncCoordinator.TaskDispatcher {

  public final SyncCoordinator coordinator;
  public final TriggerSource triggerType;
  public final Optional logContext;

  public OldEventTrigger(SyncCoordinator coordinator,
      TriggerSource triggerType, Optional logContext) {
    this.coordinator = coordinator;
    this.triggerType = triggerType;
    this.logContext = logContext;
  }

  /**
   * Runs the sync when any stored event is older than the suspend interval.
   */
  @Override
  public void dispatch(CallbackContract.ResultCallback callback) {
    Set<Event> events = ((SqlEventStore) coordinator.eventStore).getEvents();

    // Events dated before now minus the suspend interval count as old.
    Calendar pastTimestamp = coordinator.clock.utcNow();
    // For example, with a suspend interval of 3600 and now at 12:00, the cutoff is 11:00. An event
    // created at 10:59 then triggers a sync.
    pastTimestamp.add(Calendar.SECOND,
        SyncCoordinator.getSuspendInterval(coordinator) * (-1));
    boolean oldEventFound = false;

    for (Event event : events) {
      Date eventTimestamp = event.createdAt;
      Calendar cal = Calendar.getInstance();
      cal.setTime(eventTimestamp);
      // before is strict, so an event exactly at the cutoff is not old. The loop stops at the
      // first old event found.
      if (cal.before(pastTimestamp)) {
        oldEventFound = true;
        break;
      }
    }

    if (oldEventFound) {
      // The whole event set is passed to the sync, not only the old events.
      SyncCoordinator.runSync(coordinator, events, null, null, null, triggerType, callback,
          logContext);
    } else {
      callback.onResult(false, logContext);
    }
  }
}
