package app.geofence.monitor;

import app.util.ResultFunction;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionRequest;

/**
 * Sends the prepared transition request using the shared PendingIntent from ClearCoordinator, so a
 * later deregistration matches it.
 */
public class TransitionRegisterFunction implements ResultFunction {
    public final ClearCoordinator owner;
    public final ActivityTransitionRequest request;

    public TransitionRegisterFunction(ClearCoordinator owner, ActivityTransitionRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public Object apply(Object parent) {
        ActivityRecognitionClient activityRecognitionClient = (ActivityRecognitionClient)parent;
        return activityRecognitionClient.requestActivityTransitionUpdates(this.request, ClearCoordinator.getPendingIntent(this.owner));
    }
}
