// Stand-in for com.huawei.hms.aaid.HmsInstanceId (Huawei HMS, not served by the Maven registry): only the members
// the project calls; the token is kept on HmsDevice and replaced when deleted.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.standin.HmsDevice;

public class HmsInstanceId {

    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        HmsDevice.attach(context);
        return new HmsInstanceId();
    }

    /**
     * Ignores appId and scope.
     */
    public String getToken(String appId, String scope) {
        return HmsDevice.getToken();
    }

    public void deleteToken(String appId, String scope) {
        HmsDevice.deleteToken();
    }
}
