// Stand-in for com.huawei.hms.location.SettingsClient (Huawei HMS, not served by the Maven registry): only the
// members the project calls. The device's settings satisfy every request unless HmsDevice.failNextCall says
// otherwise.
package com.huawei.hms.location;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.standin.HmsDevice;

public class SettingsClient {

    SettingsClient() {
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        return HmsDevice.answer(new LocationSettingsResponse());
    }
}
