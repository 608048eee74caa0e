/*
 * Asks a FusedLocationProviderClient for its current location availability and returns that Task.
 * An argument of any other type throws ClassCastException.
 */
package app.geofence.monitor;

import app.util.ResultFunction;

import com.google.android.gms.location.FusedLocationProviderClient;

public class GetLocationAvailabilityFunction implements ResultFunction {
    @Override
    public Object apply(Object param) {
        FusedLocationProviderClient fusedLocationProviderClient = (FusedLocationProviderClient) param;
        return fusedLocationProviderClient.getLocationAvailability();
    }
}
