/*
 * Takes the result of a last-known-location request and either adds the location to the shared
 * location session or logs why the lookup failed.
 */
package app.hms.beacon;

import android.location.Location;

import app.util.ResultCallback;

import app.util.PlotUtil;
import com.huawei.hmf.tasks.Task;

class LastLocationListener implements ResultCallback<Task<Location>> {

    private final LocationDao.LocationUpdateCallback updateCallback;

    LastLocationListener(LocationDao.LocationUpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    @Override
    public void onResult(Task<Location> task) {
        if (task.isSuccessful()) {
            Location location = task.getResult();
            updateCallback.callback.addLocation(location);
        } else {
            String error = PlotUtil.failureReason(task.getException());
            PlotUtil.logError(updateCallback.dao.context,"HmsLocationDao",
                    "Failed to determine last location: %s", new Object[]{error});
        }
    }
}
