/*
 * Logs a failed registration for location updates; successful registrations produce no output.
 */
package app.hms.beacon;

import app.util.ResultCallback;

import app.util.PlotUtil;
import com.huawei.hmf.tasks.Task;

class LocationRegistrationListener implements ResultCallback<Task<Void>> {

    private final LocationDao.LocationUpdateCallback updateCallback;

    LocationRegistrationListener(LocationDao.LocationUpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    @Override
    public void onResult(Task task) {
        // A failed task that carries no exception passes silently; nothing here touches the
        // location session.
        if(!task.isSuccessful() &&
                task.getException() != null) {
            PlotUtil.logError(updateCallback.dao.context, "HmsLocationDao",
                    "Failed to register for locations: %s", new Object[]{PlotUtil.failureReason(task.getException())});
        }
    }
}
