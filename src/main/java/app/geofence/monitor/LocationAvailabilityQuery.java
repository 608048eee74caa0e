package app.geofence.monitor;

import com.google.android.gms.location.FusedLocationProviderClient;

import app.common.ResultFunction;

public class LocationAvailabilityQuery implements ResultFunction {
    /**
     * Returns the client's task for the last known location.
     */
    @Override public Object query(Object param) {
        FusedLocationProviderClient locationClient = (FusedLocationProviderClient) param;
        return locationClient.b();
    }
}
