// Stand-in for Google Play services Awareness (play-services-awareness, not served by the Maven
// registry): only what app.geofence.monitor calls. It behaves as a device without the Awareness
// service.
package com.google.android.gms.awareness;

import android.content.Context;

public final class Awareness {
    private Awareness() {
    }

    public static FenceClient getFenceClient(Context context) {
        return new FenceClient(context);
    }
}
