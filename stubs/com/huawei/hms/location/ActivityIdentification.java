// Stand-in for com.huawei.hms.location.ActivityIdentification (Huawei HMS, not served by the Maven registry): only
// the members the project calls.
package com.huawei.hms.location;

import android.content.Context;

import com.huawei.hms.standin.HmsDevice;

public class ActivityIdentification {

    public static ActivityIdentificationService getService(Context context) {
        HmsDevice.attach(context);
        return new ActivityIdentificationService();
    }
}
