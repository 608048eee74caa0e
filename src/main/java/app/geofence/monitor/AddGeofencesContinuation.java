/*
 * Continues a Play services availability check by adding geofences: if the check succeeded, then
 * returns the client's addGeofences task for the stored request and PendingIntent, so the chained
 * task completes with that result. If the check failed, it logs the exception and returns an
 * already completed null task, so the chain succeeds without adding anything.
 */
package app.geofence.monitor;

import android.app.PendingIntent;

import app.util.PlotUtil;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AddGeofencesContinuation implements Continuation {
    public final GeofenceMonitoringService.GeofencingClientHolder holder;
    public final GeofencingRequest geofencingRequest;
    public final PendingIntent intent;

    public AddGeofencesContinuation(GeofenceMonitoringService.GeofencingClientHolder holder, GeofencingRequest geofencingRequest, PendingIntent intent) {
        this.holder = holder;
        this.geofencingRequest = geofencingRequest;
        this.intent = intent;
    }

    @Override
    public Object then(Task task) throws Exception {
        Task result;
        if(task.isSuccessful()) {
            result = this.holder.client.addGeofences(this.geofencingRequest, this.intent);
        } else {
            PlotUtil.logError(this.holder.context, "BasicGoogleMonitoringService", "addGeofences unavailable: %s", new Object[]{task.getException()});
            result = Tasks.forResult((Object)null);
        }
        return result;
    }
}
