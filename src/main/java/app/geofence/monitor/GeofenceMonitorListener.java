/*
 * Handles the result Task of a geofence monitoring request. It starts the monitorGeofences event
 * on the logger for every result, and when the task failed it logs the task's exception under the
 * monitoring service tag.
 */
package app.geofence.monitor;

import plot.core.BeaconCallback;
import app.util.EventTracker;
import app.util.ResultCallback;

import app.util.PlotUtil;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class GeofenceMonitorListener implements ResultCallback {

    public final AbstractGeofenceMonitor service;
    public final BeaconCallback logger;
    public final List geofences;

    public GeofenceMonitorListener(AbstractGeofenceMonitor service, BeaconCallback logger, List geofences) {
        this.service = service;
        this.logger = logger;
        this.geofences = geofences;
    }

    @Override
    public void onResult(Object result) {
        Task task = (Task) result;
        // logger must be an EventTracker.EventLogger; otherwise the cast throws before the event
        // is started.
        EventTracker.EventLogger logInstance = (EventTracker.EventLogger) logger;
        logInstance.begin("AbstractGeofenceMonitoringService_monitorGeofences");
        if (task.isSuccessful()) {
            geofences.size();
        } else {
            PlotUtil.logError(service.context, "AbstractGeofenceMonitoringService", "Failed to start monitoring for geofences: %s", new Object[]{task.getException()});
        }
    }
}
