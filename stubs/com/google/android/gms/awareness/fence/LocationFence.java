// Stand-in for Google Play services Awareness (play-services-awareness, not served by the Maven
// registry): circle fences around a point, as the callers build them.
package com.google.android.gms.awareness.fence;

import com.google.android.gms.common.internal.Preconditions;

public final class LocationFence {
    private LocationFence() {
    }

    /** True when the device enters the circle. A negative radius is rejected. */
    public static AwarenessFence entering(double latitude, double longitude, double radius) {
        Preconditions.checkArgument(radius >= 0);
        return new AwarenessFence("entering(" + latitude + "," + longitude + "," + radius + ")");
    }

    /** True when the device leaves the circle. A negative radius is rejected. */
    public static AwarenessFence exiting(double latitude, double longitude, double radius) {
        Preconditions.checkArgument(radius >= 0);
        return new AwarenessFence("exiting(" + latitude + "," + longitude + "," + radius + ")");
    }
}
