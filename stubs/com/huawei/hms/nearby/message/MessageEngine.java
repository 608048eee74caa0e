// Stand-in for com.huawei.hms.nearby.message.MessageEngine (Huawei HMS, not served by the Maven registry): only the
// members the project calls. Subscriptions are kept on HmsDevice; each message put on it (HmsDevice.putMessage)
// arrives on the subscribed PendingIntent, and handleIntent hands it to the MessageHandler.
package com.huawei.hms.nearby.message;

import android.app.PendingIntent;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.standin.HmsDevice;

public class MessageEngine {

    public MessageEngine() {
    }

    public Task<Void> get(PendingIntent intent, GetOption option) {
        return HmsDevice.subscribe(intent);
    }

    public Task<Void> unget(PendingIntent intent) {
        return HmsDevice.unsubscribe(intent);
    }

    public void handleIntent(Intent intent, MessageHandler handler) {
        byte[] found = intent.getByteArrayExtra(HmsDevice.EXTRA_MESSAGE_FOUND);
        if (found != null) {
            handler.onFound(new Message(found));
        }
        byte[] lost = intent.getByteArrayExtra(HmsDevice.EXTRA_MESSAGE_LOST);
        if (lost != null) {
            handler.onLost(new Message(lost));
        }
    }
}
