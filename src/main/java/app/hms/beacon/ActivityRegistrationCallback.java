/*
 * Holds the trigger, context and logger that ActivityTrigger.updateRegistration passes in, so they
 * are still available when the asynchronous Huawei registration task completes.
 */
package app.hms.beacon;

import app.util.PlotUtil;
import com.huawei.hmf.tasks.Task;

import app.datasync.TriggerContextStore;
import app.util.Optional;
import app.util.ResultCallback;
import plot.core.BeaconCallback;

/**
 * This callback completes an activity registration: it logs the outcome, ends the logger event and
 * expires the context that updateRegistration opened.
 */
public class ActivityRegistrationCallback implements ResultCallback {

  public final Optional context;
  public final BeaconCallback loggerCallback;
  public final ActivityTrigger trigger;

  public ActivityRegistrationCallback(ActivityTrigger trigger,
                                      Optional context, BeaconCallback loggerCallback) {

    this.trigger = trigger;

    this.context = context;
    this.loggerCallback = loggerCallback;
  }

  @Override
  public void onResult(Object param) {
    Task<Void> task = (Task<Void>) param;
    if (task.isSuccessful()) {
      PlotUtil.logDebug(trigger.context, context, "BasicActivityDetectionService",
          "Successfully registered for transition updates");
    } else {
      // A failed task without an exception is logged with the reason Unknown.
      String message = "Unknown";
      if (task.getException() != null) {
        message = task.getException().getMessage();
      }

      PlotUtil.logDebug(trigger.context, context, "BasicActivityDetectionService",
          "Failed registering for transition updates with reason: %s", message);
    }

    // Ending the event and expiring the context happen on both outcomes, matching the begin and
    // closeContext in updateRegistration.
    loggerCallback.end("BasicActivityDetectionService");
    ((TriggerContextStore) trigger.triggers).expireContexts(context);
  }
}
