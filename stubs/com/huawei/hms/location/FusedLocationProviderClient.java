// Stand-in for com.huawei.hms.location.FusedLocationProviderClient (Huawei HMS, not served by the Maven registry):
// only the members the project calls. Requests deliver the last location set on HmsDevice, and each later one.
package com.huawei.hms.location;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.standin.HmsDevice;

public class FusedLocationProviderClient {

    FusedLocationProviderClient() {
    }

    public Task<Location> getLastLocation() {
        return HmsDevice.answer(HmsDevice.queryLastLocation());
    }

    /**
     * The request is ignored, and updates come only from HmsDevice.setLastLocation.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        return HmsDevice.requestLocationUpdates(callback, looper);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        return HmsDevice.requestLocationUpdates(intent);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        return HmsDevice.removeLocationUpdates(callback);
    }

    public Task<Void> removeLocationUpdates(PendingIntent intent) {
        return HmsDevice.removeLocationUpdates(intent);
    }
}
