// Stand-in for com.huawei.hms.nearby.message.MessagePicker (Huawei HMS, not served by the Maven registry): only the
// members the project calls.
package com.huawei.hms.nearby.message;

import java.util.UUID;

public class MessagePicker {

    MessagePicker() {
    }

    public static class Builder {
        public Builder() {
        }

        /**
         * Ignored, so no message is filtered out.
         */
        public Builder includeIBeaconIds(UUID uuid, Short major, Short minor) {
            return this;
        }

        public MessagePicker build() {
            return new MessagePicker();
        }
    }
}
