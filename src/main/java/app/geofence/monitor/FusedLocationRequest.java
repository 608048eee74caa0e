/*
 * Requests fused location updates for a LocationUpdateCallback, using the callback's own request
 * and the callback itself as receiver, with delivery on the main looper.
 */
package app.geofence.monitor;

import android.os.Looper;

import app.util.ResultFunction;

import com.google.android.gms.location.FusedLocationProviderClient;

public class FusedLocationRequest implements ResultFunction {
    public final GoogleLocationRequester.LocationUpdateCallback callback;

    public FusedLocationRequest(GoogleLocationRequester.LocationUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public Object apply(Object param) {
        // param must be a FusedLocationProviderClient or the cast throws ClassCastException. The
        // returned value is the registration Task.
        return ((FusedLocationProviderClient) param).requestLocationUpdates(callback.request, callback, Looper.getMainLooper());
    }
}
