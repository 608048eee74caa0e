/*
 * Runs on the executor to add one received fix to the LocationSession currently attached to a
 * LocationUpdateListener.
 */
package location.fallback;

import android.location.Location;

import app.datasync.QueuedTask;
import app.util.PlotUtil;
import plot.location.LocationResultListener;

import java.util.Collections;

public class LocationDeliveryTask implements QueuedTask {

    public final FallbackLocationDao.LocationUpdateListener updateListener;
    public final Location location;

    public LocationDeliveryTask(FallbackLocationDao.LocationUpdateListener updateListener, Location location) {

        this.updateListener = updateListener;
        this.location = location;
    }

    @Override
    public void execute() {
        try {
            // The session is read when the task runs, not when it was queued. A fix queued before
            // setLocationRequestToUpdate is dropped if the session is still null at run time.
            LocationResultListener.LocationSession locationSession = this.updateListener.request;
            if (locationSession != null) {
                locationSession.addLocations(Collections.singletonList(this.location));
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so a failing session does not propagate an
            // exception into the executor.
            PlotUtil.logError(updateListener.owner.context, "FallbackLocationDao",
                "Unexpected error after location change", e);
        }
    }
}
