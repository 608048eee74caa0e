// Stand-in for com.huawei.agconnect.config.AGConnectServicesConfig (AppGallery Connect, not served by the Maven
// registry): only the members the project calls. Values come from HmsDevice.setConfigValue (null when unset).
package com.huawei.agconnect.config;

import android.content.Context;

import com.huawei.hms.standin.HmsDevice;

public class AGConnectServicesConfig {

    private AGConnectServicesConfig() {
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        // The context is not read.
        return new AGConnectServicesConfig();
    }

    public String getString(String path) {
        return HmsDevice.getConfigValue(path);
    }
}
