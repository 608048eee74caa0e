/*
 * A sync task that decides whether to refresh notification data. Push triggers report success at
 * once. Otherwise it reads from settings the last update time, the stored location, the distance
 * trigger, a force flag and the intervals, then compares them with the clock and the current
 * location. When an update is due, it stores a new timestamp, clears the force flag and runs the
 * sync with the location, its accuracy and the stored notification version. When no update is due,
 * it reports success without syncing.
 */
package app.datasync;

import app.database.SettingsStore;
import app.database.SqlEventStore;
import app.plot.model.Coordinates;
import app.plot.model.Event;
import app.plot.model.GeoPoint;
import app.plot.model.TriggerSource;
import app.util.Optional;

import app.util.PlotUtil;

import java.util.Set;

public class UpdateTrigger implements SyncCoordinator.TaskDispatcher {

  public final SyncCoordinator coordinator;
  public final TriggerSource triggerType;
  public final Optional logContext;
  public final GeoPoint location;
  public final boolean ideal;

  public UpdateTrigger(
      SyncCoordinator coordinator,
      TriggerSource triggerType,
      Optional logContext,
      GeoPoint location,
      boolean ideal) {
    this.coordinator = coordinator;
    this.triggerType = triggerType;
    this.logContext = logContext;
    this.location = location;
    this.ideal = ideal;
  }

  @Override
  public void dispatch(CallbackContract.ResultCallback callback) {
    // Push triggers report success without checking for a data update.
    if (TriggerSource.TRIGGER_PUSH.equals(triggerType)) {
      callback.onResult(true, logContext);
      return;
    }

    long currentTimestamp = coordinator.clock.utcNow().getTimeInMillis();

    long lastUpdate = ((SettingsStore) coordinator.settings).getLongSetting(
        "PLOT_NOTIFICATIONS_TIMESTAMP").orElse(0L);
    Optional<Coordinates> lastLoc =
        ((SettingsStore) coordinator.settings).getNotificationsLocation();

    int trigger = ((SettingsStore) coordinator.settings).getIntSetting(
        "PLOT_NOTIFICATIONS_DISTANCE_TRIGGER").orElse(0);
    boolean updateNowForced = ((SettingsStore) coordinator.settings).getBooleanSetting(
        "PLOT_NOTIFICATIONS_FORCE_UPDATE").orElse(false);
    // When an update is forced, coordinator.maxAttempts serves as the minimum interval in seconds.
    // Otherwise the setting is used, falling back to coordinator.minUpdateInterval.
    int minUpdateInterval =
        updateNowForced
            ? coordinator.maxAttempts
            : ((SettingsStore) coordinator.settings).getIntSetting(
                "PLOT_NOTIFICATIONS_MINIMUM_UPDATE_INTERVAL").orElse(
                coordinator.minUpdateInterval);

    // Moved further than the distance trigger (times the accuracy factor) since the stored location
    boolean movedSignificantly;
    // With no stored location the device counts as moved. Otherwise location must be non-null. For
    // example, a trigger of 500 and an accuracy of 1.5 count as moved only when the distance
    // exceeds 750.
    if (!lastLoc.isAbsent()) {
      Coordinates lastCoordinates = lastLoc.get();
      PlotUtil.checkNotNull(location);
      movedSignificantly = PlotUtil.distance(lastCoordinates.latitude, lastCoordinates.longitude,
          location.latitude, location.longitude) > (trigger * coordinator.accuracy);
    } else {
      movedSignificantly = true;
    }
    // Because the unset timestamp defaults to 0, the gap is huge on a first run, so neither this
    // check nor noNeedToUpdate blocks it. With an update 60 s ago and a 300 s minimum, notTooLong
    // is true.
    boolean notTooLong =
        Math.abs(currentTimestamp - lastUpdate) < minUpdateInterval * 1000L;
    // This uses the coordinator's suspend interval, while noNeedToUpdate below reads the
    // PLOT_SUSPEND_INTERVAL setting.
    boolean suspendTriggerReached =
        Math.abs(currentTimestamp - lastUpdate)
            > SyncCoordinator.getSuspendInterval(coordinator) * 1000L;

    // With that setting unset, the default 0 makes the limit 0, so this check is never true.
    boolean noNeedToUpdate =
        Math.abs(currentTimestamp - lastUpdate)
            < ((SettingsStore) coordinator.settings).getIntSetting(
                "PLOT_SUSPEND_INTERVAL").orElse(0) * 1000L;

    // These branches only log; the decision is made in the condition below.
    if (ideal) {
      PlotUtil.logDebug(coordinator.context, logContext,
          "BasicNotificationService", "Performing data update during ideal window.");
    } else if (movedSignificantly) {
      if (notTooLong) {
        PlotUtil.logDebug(coordinator.context, logContext,
            "BasicNotificationService",
            "Device has moved significantly, but previous update was too recent.");
      } else {
        PlotUtil.logDebug(coordinator.context, logContext,
            "BasicNotificationService", "Device has moved significantly.");
      }
    }

    // Update when the suspend interval has passed, in the ideal window, or when the device moved
    // or an update is forced and neither the minimum update interval nor the suspend setting
    // blocks it.
    if (suspendTriggerReached || ideal || ((movedSignificantly || updateNowForced) && !notTooLong
        && !noNeedToUpdate)) {
      Optional<Long> notificationVersion = ((SettingsStore) coordinator.settings)
          .getLongSetting("PLOT_BEACON_NOTIFICATION_VERSION");

      // The timestamp is re-read and stored before the sync starts. The next check therefore
      // measures from this attempt, whatever the sync's outcome.
      currentTimestamp = coordinator.clock.utcNow().getTimeInMillis();

      ((SettingsStore) coordinator.settings).putLongSetting(
          "PLOT_NOTIFICATIONS_TIMESTAMP", currentTimestamp);
      // Clearing the flag stops the next check from being forced again.
      if (updateNowForced) {
        ((SettingsStore) coordinator.settings).setNotificationsForceUpdate(false);
      }

      Set<Event> events = ((SqlEventStore) coordinator.eventStore).getEvents();
      // location is dereferenced here, so it must be non-null on this path even when no location
      // was stored.
      SyncCoordinator.runSync(coordinator, events, location, location.accuracy,
          notificationVersion, triggerType, callback, logContext);
    } else {
      // Success is reported even though no sync ran.
      callback.onResult(true, logContext);
    }
  }
}
