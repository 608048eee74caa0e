// Stand-in for com.huawei.hms.nearby.message.Message (Huawei HMS, not served by the Maven registry): only the
// members the project calls.
package com.huawei.hms.nearby.message;

public class Message {

    private final byte[] content;

    Message(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
