// Stand-in for com.huawei.hms.location.LocationCallback (Huawei HMS, not served by the Maven registry): only the
// members the project calls.
package com.huawei.hms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
