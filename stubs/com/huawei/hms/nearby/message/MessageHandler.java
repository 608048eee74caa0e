// Stand-in for com.huawei.hms.nearby.message.MessageHandler (Huawei HMS, not served by the Maven registry): only
// the members the project calls; both callbacks do nothing unless overridden.
package com.huawei.hms.nearby.message;

public abstract class MessageHandler {

    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }
}
