/*
 * Function handed to the thread runner with a fused location client; it returns that client's
 * last-location task.
 */
package app.geofence.monitor;

import com.google.android.gms.location.FusedLocationProviderClient;

import app.util.ResultFunction;

public class LocationAvailabilityQuery implements ResultFunction {
    @Override public Object apply(Object param) {
        FusedLocationProviderClient locationClient = (FusedLocationProviderClient) param;
        return locationClient.getLastLocation();
    }
}
