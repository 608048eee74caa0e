/*
 * Continues a Play services availability check by removing every geofence registered with the
 * stored PendingIntent. A successful check returns the client's removeGeofences task, while a
 * failed one is logged and replaced by an already completed null task, so the caller's callback
 * still receives a successful task.
 */
package app.geofence.monitor;

import android.app.PendingIntent;

import app.util.PlotUtil;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RemoveGeofencesContinuation implements Continuation {
    public final GeofenceMonitoringService.GeofencingClientHolder holder;
    public final PendingIntent intent;

    public RemoveGeofencesContinuation(GeofenceMonitoringService.GeofencingClientHolder holder, PendingIntent intent) {
        this.holder = holder;
        this.intent = intent;
    }

    @Override
    public Object then(Task task) throws Exception {
        Task result;
        if(task.isSuccessful()) {
            result = this.holder.client.removeGeofences(this.intent);
        } else {
            PlotUtil.logError(this.holder.context, "BasicGoogleMonitoringService", "removeGeofences unavailable: %s", new Object[]{task.getException()});
            result = Tasks.forResult((Object)null);
        }
        return result;
    }
}
