// Stand-in for Google Play services Nearby (play-services-nearby, not served by the Maven
// registry): only what app.geofence.monitor calls. It behaves as a device without Nearby.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;

public final class Nearby {
    private Nearby() {
    }

    public static MessagesClient getMessagesClient(Context context, MessagesOptions options) {
        return new MessagesClient(context, options);
    }
}
