// Stand-in for com.huawei.hms.api.HuaweiApiAvailability (Huawei HMS, not served by the Maven registry): only the
// members the project calls. It answers the status set on HmsDevice (1, not available, unless a test or run sets
// it).
package com.huawei.hms.api;

import android.content.Context;

import com.huawei.hms.standin.HmsDevice;

public class HuaweiApiAvailability {

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    private HuaweiApiAvailability() {
    }

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return HmsDevice.getAvailability();
    }
}
