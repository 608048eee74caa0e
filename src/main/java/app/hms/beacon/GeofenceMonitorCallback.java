/*
 * Continues the monitoring chain after the old geofences are removed. On success, it registers the
 * prepared list with the platform geofence service, using the monitor's cached pending intent. It
 * then hands the resulting task and the next callback to the monitor's task handler. On failure,
 * it ends the timing event and logs, so nothing new is registered.
 */
package app.hms.beacon;

import android.app.PendingIntent;

import app.util.PlotUtil;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.location.GeofenceRequest;
import com.huawei.hms.location.LocationServices;

import app.util.ResultCallback;

import java.util.List;

import plot.core.BeaconCallback;

public class GeofenceMonitorCallback implements ResultCallback<Task<Void>> {
    public final AbstractGeofenceMonitor monitor;
    public final List geofences;
    public final ResultCallback callback;
    public final BeaconCallback tracker;

    public GeofenceMonitorCallback(AbstractGeofenceMonitor monitor, List geofences, ResultCallback callback, BeaconCallback tracker) {
        this.monitor = monitor;
        this.geofences = geofences;
        this.callback = callback;
        this.tracker = tracker;
    }

    @Override
    public void onResult(Task<Void> task) {
        if (task.isSuccessful()) {
            AbstractGeofenceMonitor monitor = this.monitor;
            List geofenceList = this.geofences;
            ResultCallback callback = this.callback;
            GeofenceManager manager = (GeofenceManager) monitor;
            if (manager != null) {
                // An empty list skips the platform call and completes the next callback at once
                // with a successful task.
                if (geofenceList.isEmpty()) {
                    callback.onResult(Tasks.fromResult(null));
                } else {
                    GeofenceRequest geofenceRequest = new GeofenceRequest.Builder().createGeofenceList(geofenceList).setInitConversions(0).build();
                    // The service client is built on first use and kept on the manager for later
                    // calls.
                    if (manager.geofenceApi == null) {
                        manager.geofenceApi = new GeofenceManager.GeofenceClient(LocationServices.getGeofenceService(manager.appContext));
                    }
                    GeofenceManager.GeofenceApi api = manager.geofenceApi;
                    PendingIntent pendingIntent = manager.getPendingIntent();
                    Task<Void> createGeofenceList = ((GeofenceManager.GeofenceClient) api).service.createGeofenceList(geofenceRequest, pendingIntent);
                    manager.taskHandler.handleTaskResult(createGeofenceList, callback);
                }
            } else {
                throw null;
            }
        } else {
            // The timing event begun by the monitor must be ended here, because the start callback
            // never runs on this path.
            this.tracker.end("AbstractGeofenceMonitoringService_monitorGeofences");
            PlotUtil.logError(this.monitor.context, "AbstractGeofenceMonitoringService", "Failed to remove geofences: %s", task.getException());
        }
    }
}
