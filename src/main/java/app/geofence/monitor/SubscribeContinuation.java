/*
 * Continuation that runs after an availability check on the owner's messages client. If the check
 * succeeded, it subscribes the pending intent with the given options and returns the client's
 * subscribe task. If the check failed, it logs the check's exception and returns an already
 * completed null task, so later steps still run.
 */
package app.geofence.monitor;

import android.app.PendingIntent;

import app.util.PlotUtil;
import com.google.android.gms.nearby.messages.SubscribeOptions;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SubscribeContinuation implements Continuation {
    public final BeaconMonitoringService.BeaconClient owner;
    public final PendingIntent intent;
    public final SubscribeOptions options;
    public SubscribeContinuation(BeaconMonitoringService.BeaconClient owner,
                                 PendingIntent intent, SubscribeOptions options) {
        this.owner = owner;
        this.intent = intent;
        this.options = options;
    }

    @Override public Object then(Task task) throws Exception {
        Task result = null;
        if (task.isSuccessful()) {
            result = owner.client.subscribe(intent, options);
        } else {
            PlotUtil.logError(owner.service.context, "BeaconMonitoringService",
                    "subscribe unavailable: %s", task.getException());
            // The completed null task keeps the chain going instead of failing it, so callers see
            // a null result rather than an exception.
            result = Tasks.forResult((Object) null);
        }
        return result;
    }
}
