// Stand-in for com.huawei.hms.location.LocationServices (Huawei HMS, not served by the Maven registry): only the
// members the project calls; the clients answer for the device in com.huawei.hms.standin.HmsDevice.
package com.huawei.hms.location;

import android.content.Context;

import com.huawei.hms.standin.HmsDevice;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        HmsDevice.attach(context);
        return new FusedLocationProviderClient();
    }

    public static SettingsClient getSettingsClient(Context context) {
        HmsDevice.attach(context);
        return new SettingsClient();
    }

    public static GeofenceService getGeofenceService(Context context) {
        HmsDevice.attach(context);
        return new GeofenceService();
    }
}
