/*
 * Handles the result of the last-known-location query. On success, it adds the location to the
 * session shared with the update callback; on failure, it logs the reason using the requester's
 * context.
 */
package app.geofence.monitor;

import android.content.Context;
import android.location.Location;

import app.util.PlotUtil;
import com.google.android.gms.tasks.Task;

import app.util.ResultCallback;

/**
 * Passes the last known location to the location session.
 */
public class LastLocationListener implements ResultCallback {
    public final GoogleLocationRequester.LocationUpdateCallback callbackHolder;

    public LastLocationListener(GoogleLocationRequester.LocationUpdateCallback callbackHolder) {
        this.callbackHolder = callbackHolder;
    }

    @Override public void onResult(Object param) {
        Task task = (Task) param;
        if (task.isSuccessful()) {
            Location location = (Location) task.getResult();
            callbackHolder.callbackSink.addLocation(location);
        } else {
            Exception e = task.getException();
            String error = PlotUtil.failureReason(e);
            // The listener holds only the callback, so it reaches the context through the outer
            // requester.
            Context context = callbackHolder.getRequester().context;
            PlotUtil.logError(context, "GoogleLocationDao",
                    "Failed to determine last location: %s", error);
        }
    }
}
