// Stand-in for com.huawei.hms.nearby.message.GetOption (Huawei HMS, not served by the Maven registry): only the
// members the project calls. The stand-in device delivers every message to every subscription.
package com.huawei.hms.nearby.message;

public class GetOption {

    GetOption() {
    }

    public static class Builder {
        public Builder() {
        }

        public Builder setPolicy(Policy policy) {
            return this;
        }

        public Builder setPicker(MessagePicker picker) {
            return this;
        }

        public GetOption build() {
            return new GetOption();
        }
    }
}
