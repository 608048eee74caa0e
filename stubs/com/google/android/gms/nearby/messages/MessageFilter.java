// Stand-in for Google Play services Nearby Messages (play-services-nearby, not served by the
// Maven registry): which iBeacon ids a subscription wants; a null major or minor matches any.
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MessageFilter {
    final List<String> iBeaconIds;

    MessageFilter(List<String> iBeaconIds) {
        this.iBeaconIds = iBeaconIds;
    }

    public static final class Builder {
        private final List<String> iBeaconIds = new ArrayList<>();

        public Builder() {
        }

        public Builder includeIBeaconIds(UUID proximityUuid, Short major, Short minor) {
            iBeaconIds.add(proximityUuid + ":" + major + ":" + minor);
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(new ArrayList<>(iBeaconIds));
        }
    }
}
