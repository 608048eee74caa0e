// Stand-in for Google Play services Nearby Messages (play-services-nearby, not served by the
// Maven registry): client options (the permissions bit set, e.g. 2 for BLE).
package com.google.android.gms.nearby.messages;

public class MessagesOptions {
    final int permissions;

    MessagesOptions(int permissions) {
        this.permissions = permissions;
    }

    public static class Builder {
        private int permissions;

        public Builder() {
        }

        public Builder setPermissions(int permissions) {
            this.permissions = permissions;
            return this;
        }

        public MessagesOptions build() {
            return new MessagesOptions(permissions);
        }
    }
}
