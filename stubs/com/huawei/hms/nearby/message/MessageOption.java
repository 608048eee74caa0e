// Stand-in for com.huawei.hms.nearby.message.MessageOption (Huawei HMS, not served by the Maven registry): only the
// members the project calls.
package com.huawei.hms.nearby.message;

public class MessageOption {

    MessageOption() {
    }

    public static class Builder {
        public Builder() {
        }

        public MessageOption build() {
            return new MessageOption();
        }
    }
}
