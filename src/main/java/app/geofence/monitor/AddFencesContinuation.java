/*
 * Continuation that runs after a Play services availability check on the Awareness fence client.
 * If the check task succeeded, it joins every given fence into one OR fence, registers it under
 * the key "PLOT" with the pending intent, and returns the client's update task. If the check
 * failed, it logs an error and returns an already completed task with a null result, so the chain
 * ends normally in both cases.
 */
package app.geofence.monitor;

import android.app.PendingIntent;

import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import app.util.PlotUtil;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class AddFencesContinuation implements Continuation {
    public final AwarenessGeofenceHandler.AwarenessClientHolder owner;
    public final List fences;
    public final PendingIntent intent;

    public AddFencesContinuation(AwarenessGeofenceHandler.AwarenessClientHolder owner,
                                 List fences, PendingIntent intent) {
        this.owner = owner;
        this.fences = fences;
        this.intent = intent;
    }

    @Override public Object then(Task task) throws Exception {
        Task result = null;
        if (task.isSuccessful()) {
            // Joining the fences into one OR fence under one key means a single
            // removeFence("PLOT") drops every region. addRegions returns before it builds this
            // continuation when the list is empty.
            AwarenessFence fence = AwarenessFence.or(fences);
            FenceUpdateRequest request = new FenceUpdateRequest.Builder()
                    .addFence("PLOT", fence, intent)
                    .build();
            result = owner.fenceClient.updateFences(request);
        } else {
            PlotUtil.logError(owner.context, "AwarenessGeofenceMonitoringService",
                    "addFences unavailable");
            result = Tasks.forResult((Void) null);
        }
        return result;
    }
}
