/*
 * Carries one transition request into the task runner: apply receives the
 * ActivityRecognitionClient, casts it and returns the Play services task that
 * TransitionRegisterCallback later inspects, with the owner supplying the context and cached
 * intent.
 */
package app.geofence.monitor;

import app.util.ResultFunction;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionRequest;

/**
 * Sends the prepared transition request using the shared PendingIntent from
 * ActivityDetectionService, so a later deregistration matches it.
 */
public class TransitionRegisterFunction implements ResultFunction {
    public final ActivityDetectionService owner;
    public final ActivityTransitionRequest request;

    public TransitionRegisterFunction(ActivityDetectionService owner, ActivityTransitionRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public Object apply(Object parent) {
        ActivityRecognitionClient activityRecognitionClient = (ActivityRecognitionClient)parent;
        return activityRecognitionClient.requestActivityTransitionUpdates(this.request, ActivityDetectionService.getPendingIntent(this.owner));
    }
}
