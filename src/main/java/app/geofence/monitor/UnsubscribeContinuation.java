/*
 * Continuation that runs after an availability check. If the check succeeded, it unsubscribes the
 * pending intent through the owner's messages client and returns that task. If the check failed,
 * it logs the check's exception and returns an already completed null task.
 */
package app.geofence.monitor;

import android.app.PendingIntent;

import app.util.PlotUtil;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class UnsubscribeContinuation implements Continuation {
    public final BeaconMonitoringService.BeaconClient owner;
    public final PendingIntent intent;

    public UnsubscribeContinuation(BeaconMonitoringService.BeaconClient owner, PendingIntent intent) {
        this.owner = owner;
        this.intent = intent;
    }

    @Override public Object then(Task task) throws Exception {
        Task result = null;
        if (task.isSuccessful()) {
            result = owner.client.unsubscribe(intent);
        } else {
            PlotUtil.logError(owner.service.context, "BeaconMonitoringService",
                    "unsubscribe unavailable: %s", task.getException());
            result = Tasks.forResult((Object) null);
        }
        return result;
    }
}
