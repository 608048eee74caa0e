// Stand-in for com.huawei.hms.location.LocationSettingsResponse (Huawei HMS, not served by the Maven registry): the
// type only.
package com.huawei.hms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
