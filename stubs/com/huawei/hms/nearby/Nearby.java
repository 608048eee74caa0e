// Stand-in for com.huawei.hms.nearby.Nearby (Huawei HMS, not served by the Maven registry): only the members the
// project calls.
package com.huawei.hms.nearby;

import android.content.Context;

import com.huawei.hms.nearby.message.MessageEngine;
import com.huawei.hms.nearby.message.MessageOption;
import com.huawei.hms.standin.HmsDevice;

public class Nearby {

    public static MessageEngine getMessageEngine(Context context, MessageOption option) {
        HmsDevice.attach(context);
        return new MessageEngine();
    }
}
