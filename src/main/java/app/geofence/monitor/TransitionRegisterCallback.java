/*
 * Reports the outcome of an activity-transition registration started by
 * ActivityDetectionService.updateRegistration. onResult first closes the timing span that
 * updateRegistration opened on the same logger, then logs success or the failure reason, falling
 * back to Unknown when the failed task has no exception. resultCallback holds the plot context
 * passed in and is used only as the logging context.
 */
package app.geofence.monitor;

import plot.core.BeaconCallback;
import app.util.Optional;
import app.util.ResultCallback;

import app.util.PlotUtil;
import com.google.android.gms.tasks.Task;

public class TransitionRegisterCallback implements ResultCallback {
    public final ActivityDetectionService owner;
    public final BeaconCallback callContext;
    public final Optional resultCallback;

    public TransitionRegisterCallback(ActivityDetectionService owner, BeaconCallback callContext, Optional resultCallback) {
        this.owner = owner;
        this.callContext = callContext;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onResult(Object parent) {
        Task task = (Task)parent;
        this.callContext.end("BasicActivityDetectionService_registerForTransitionUpdates");
        if(task.isSuccessful()) {
            PlotUtil.logDebug(this.owner.context, this.resultCallback, "BasicActivityDetectionService", "Successfully registered for transition updates");
        } else {
            PlotUtil.logDebug(this.owner.context, this.resultCallback, "BasicActivityDetectionService", "Failed registering for transition updates with reason: %s", task.getException() != null?task.getException().getMessage():"Unknown");
        }

    }
}
