// Stand-in for com.huawei.hms.location.GeofenceData (Huawei HMS, not served by the Maven registry): only the
// members the project calls; it reads the extras HmsDevice.fireGeofence puts on the registered PendingIntent.
package com.huawei.hms.location;

import android.content.Intent;

import com.huawei.hms.standin.HmsDevice;

import java.util.ArrayList;
import java.util.List;

public class GeofenceData {

    private final int errorCode;
    private final int conversion;
    private final List<Geofence> geofences;

    private GeofenceData(int errorCode, int conversion, List<Geofence> geofences) {
        this.errorCode = errorCode;
        this.conversion = conversion;
        this.geofences = geofences;
    }

    public static GeofenceData getDataFromIntent(Intent intent) {
        List<Geofence> list = new ArrayList<>();
        ArrayList<String> ids = intent.getStringArrayListExtra(HmsDevice.EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            for (String id : ids) {
                list.add(new Geofence.Builder().setUniqueId(id).build());
            }
        }
        return new GeofenceData(intent.getIntExtra(HmsDevice.EXTRA_GEOFENCE_ERROR, 0),
                intent.getIntExtra(HmsDevice.EXTRA_GEOFENCE_CONVERSION, 0), list);
    }

    public boolean isFailure() {
        return errorCode != 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getConversion() {
        return conversion;
    }

    public List<Geofence> getConvertingGeofenceList() {
        return geofences;
    }
}
