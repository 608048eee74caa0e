// Stand-in for Google Play services Nearby Messages (play-services-nearby, not served by the
// Maven registry): the client as a GoogleApi, so the availability check accepts it. There is no
// Nearby service here: subscriptions fail with ApiException API_NOT_CONNECTED and no intent
// carries messages.
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.standin.UnavailableApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessagesClient extends GoogleApi<Api.ApiOptions.NoOptions> {
    static final Api<Api.ApiOptions.NoOptions> API = UnavailableApi.create("Nearby.MESSAGES_API");

    public MessagesClient(Context context, MessagesOptions options) {
        super(context, API, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    public Task<Void> subscribe(PendingIntent intent, SubscribeOptions options) {
        return notAvailable();
    }

    public Task<Void> unsubscribe(PendingIntent intent) {
        return notAvailable();
    }

    /** Calls the listener for each message the intent carries: none without a Nearby service. */
    public void handleIntent(Intent intent, MessageListener listener) {
    }

    private static Task<Void> notAvailable() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED,
                "API: Nearby.MESSAGES_API is not available on this device.")));
    }
}
