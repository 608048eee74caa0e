/*
 * Chains registration after removal. When the removal Task succeeds, the same ids and success
 * callback go to the monitor's addRegions. When it fails, nothing is added, the monitorGeofences
 * event is started and the exception is logged.
 */
package app.geofence.monitor;

import plot.core.BeaconCallback;
import app.util.EventTracker;
import app.util.ResultCallback;

import app.util.PlotUtil;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class GeofenceRemoveListener implements ResultCallback {

    public final AbstractGeofenceMonitor monitor;
    public final List ids;
    public final ResultCallback successCallback;
    public final BeaconCallback logger;

    public GeofenceRemoveListener(AbstractGeofenceMonitor monitor, List ids, ResultCallback successCallback, BeaconCallback logger) {
        this.monitor = monitor;
        this.ids = ids;
        this.successCallback = successCallback;
        this.logger = logger;
    }

    @Override
    public void onResult(Object result) {
        Task task = (Task) result;
        if (task.isSuccessful()) {
            // Because adding happens only after a successful removal, successCallback is never
            // reached through this listener when removal fails.
            monitor.addRegions(ids, successCallback);
        } else {
            EventTracker.EventLogger logInstance = (EventTracker.EventLogger) logger;
            logInstance.begin("AbstractGeofenceMonitoringService_monitorGeofences");
            PlotUtil.logError(monitor.context, "AbstractGeofenceMonitoringService", "Failed to remove geofences: %s", new Object[]{task.getException()});
        }
    }
}
