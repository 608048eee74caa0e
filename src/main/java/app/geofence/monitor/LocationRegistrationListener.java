/*
 * Logs a failed location update registration under the GoogleLocationDao tag, using the context of
 * the owning callback's requester. A successful Task, or a failed one without an exception,
 * produces no output.
 */
package app.geofence.monitor;

import app.util.ResultCallback;

import app.util.PlotUtil;
import com.google.android.gms.tasks.Task;

public class LocationRegistrationListener implements ResultCallback {

    public final GoogleLocationRequester.LocationUpdateCallback owner;

    public LocationRegistrationListener(GoogleLocationRequester.LocationUpdateCallback locationCallback) {
        this.owner = locationCallback;
    }

    @Override
    public void onResult(Object result) {
        Task task = (Task) result;
        if (!task.isSuccessful() && task.getException() != null) {
            String msg = PlotUtil.failureReason(task.getException());
            PlotUtil.logError(owner.getRequester().context, "GoogleLocationDao", "Failed to register for locations: %s", new Object[]{msg});
        }
    }
}
