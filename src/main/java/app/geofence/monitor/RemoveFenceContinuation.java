/*
 * Continuation that runs after an availability check. If the check succeeded, it removes the fence
 * registered under "PLOT", the single key under which AddFencesContinuation registers all regions,
 * and returns the update task. If the check failed, it logs and returns an already completed task
 * with a null result.
 */
package app.geofence.monitor;

import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import app.util.PlotUtil;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RemoveFenceContinuation implements Continuation {
    public final AwarenessGeofenceHandler.AwarenessClientHolder owner;

    public RemoveFenceContinuation(AwarenessGeofenceHandler.AwarenessClientHolder owner) {
        this.owner = owner;
    }

    @Override public Object then(Task task) throws Exception {
        Task result = null;
        if (task.isSuccessful()) {
            FenceUpdateRequest request = new FenceUpdateRequest.Builder()
                    .removeFence("PLOT")
                    .build();
            result = owner.fenceClient.updateFences(request);
        } else {
            PlotUtil.logError(owner.context, "AwarenessGeofenceMonitoringService",
                    "removeFence unavailable");
            result = Tasks.forResult((Void) null);
        }
        return result;
    }
}
