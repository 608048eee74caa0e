// Stand-in for com.huawei.hms.push.HmsMessaging (Huawei HMS, not served by the Maven registry): only the members
// the project calls; topics and the auto-init flag are kept on HmsDevice.
package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.standin.HmsDevice;

public class HmsMessaging {

    private HmsMessaging() {
    }

    public static HmsMessaging getInstance(Context context) {
        HmsDevice.attach(context);
        return new HmsMessaging();
    }

    public boolean isAutoInitEnabled() {
        return HmsDevice.isAutoInitEnabled();
    }

    public void setAutoInitEnabled(boolean enabled) {
        HmsDevice.setAutoInitEnabled(enabled);
    }

    public Task<Void> subscribe(String topic) {
        return HmsDevice.subscribeTopic(topic);
    }

    public Task<Void> unsubscribe(String topic) {
        return HmsDevice.unsubscribeTopic(topic);
    }
}
