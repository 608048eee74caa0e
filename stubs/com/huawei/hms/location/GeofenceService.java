// Stand-in for com.huawei.hms.location.GeofenceService (Huawei HMS, not served by the Maven registry): only the
// members the project calls. Registrations are kept on HmsDevice, which fires them back (HmsDevice.fireGeofence).
package com.huawei.hms.location;

import android.app.PendingIntent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.standin.HmsDevice;

public class GeofenceService {

    GeofenceService() {
    }

    public Task<Void> createGeofenceList(GeofenceRequest request, PendingIntent intent) {
        return HmsDevice.addGeofences(request.getGeofences(), intent);
    }

    public Task<Void> deleteGeofenceList(PendingIntent intent) {
        return HmsDevice.removeGeofences(intent);
    }
}
