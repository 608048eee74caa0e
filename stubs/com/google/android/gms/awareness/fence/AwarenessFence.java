// Stand-in for Google Play services Awareness (play-services-awareness, not served by the Maven
// registry): a fence is only a description here, since no Awareness service evaluates it.
package com.google.android.gms.awareness.fence;

import java.util.Collection;

public class AwarenessFence {
    final String description;

    AwarenessFence(String description) {
        this.description = description;
    }

    /** True while any of the fences is true. */
    public static AwarenessFence or(Collection<AwarenessFence> fences) {
        return new AwarenessFence("or" + fences);
    }

    @Override
    public String toString() {
        return description;
    }
}
