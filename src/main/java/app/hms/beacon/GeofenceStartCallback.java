/*
 * Final step of geofence registration: ends the timing event the monitor began, whatever the
 * outcome, and logs the platform error if registration failed.
 */
package app.hms.beacon;

import app.util.PlotUtil;
import com.huawei.hmf.tasks.Task;

import app.util.ResultCallback;

import java.util.List;

import plot.core.BeaconCallback;

public class GeofenceStartCallback implements ResultCallback<Task<Void>> {
    public final AbstractGeofenceMonitor monitor;
    public final BeaconCallback callback;
    public final List geofences;

    public GeofenceStartCallback(AbstractGeofenceMonitor monitor, BeaconCallback tracker, List geofences) {
        this.monitor = monitor;
        callback = tracker;
        this.geofences = geofences;
    }

    @Override
    public void onResult(Task<Void> geofenceResponse) {
        // Ending the event before the branch closes it on both the success path and the failure
        // path.
        this.callback.end("AbstractGeofenceMonitoringService_monitorGeofences");
        if (geofenceResponse.isSuccessful()) {
            this.geofences.size();
        } else {
            PlotUtil.logError(this.monitor.context, "AbstractGeofenceMonitoringService", "Failed to start monitoring for geofences: %s", geofenceResponse.getException());
        }
    }
}
