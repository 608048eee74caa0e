// Stand-in for Google Play services Awareness (play-services-awareness, not served by the Maven
// registry): a batch of fence additions and removals by key.
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FenceUpdateRequest {
    final Map<String, AwarenessFence> added;
    final Set<String> removed;

    FenceUpdateRequest(Map<String, AwarenessFence> added, Set<String> removed) {
        this.added = Collections.unmodifiableMap(added);
        this.removed = Collections.unmodifiableSet(removed);
    }

    public static class Builder {
        private final Map<String, AwarenessFence> added = new LinkedHashMap<>();
        private final Set<String> removed = new LinkedHashSet<>();

        public Builder() {
        }

        /**
         * The pending intent is dropped; the library sends fence states to it.
         */
        public Builder addFence(String key, AwarenessFence fence, PendingIntent intent) {
            added.put(key, fence);
            return this;
        }

        public Builder removeFence(String key) {
            removed.add(key);
            return this;
        }

        public FenceUpdateRequest build() {
            return new FenceUpdateRequest(added, removed);
        }
    }
}
