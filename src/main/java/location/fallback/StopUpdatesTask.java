/*
 * Stops the live location updates of one LocationUpdateListener. requestLocation passes it to the
 * LocationSession as the session's stop callback.
 */
package location.fallback;

import app.util.PlotUtil;

public class StopUpdatesTask implements Runnable {

    public final FallbackLocationDao.LocationUpdateListener listener;

    public StopUpdatesTask(FallbackLocationDao.LocationUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        FallbackLocationDao.LocationUpdateListener loc = listener;
        try {
            // A failure to unregister is logged and not rethrown.
            loc.owner.locationManager.removeUpdates(loc);
        } catch (Exception e) {
            PlotUtil.logError(loc.owner.context, "FallbackLocationDao",
                    "Failed to stop monitoring for locations", e);
        }
    }
}
