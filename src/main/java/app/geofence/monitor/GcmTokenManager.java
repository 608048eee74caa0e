/*
 * Handles two internal broadcast actions for push messaging. One carries an encoded payload that
 * is decoded and handed to the registered receiver; the other reruns the topic subscription.
 * refreshToken subscribes to a Firebase Messaging topic named after a token, falling back to the
 * value stored under PLOT_PUBLIC_KEY, and leaves the stored topic when the token differs.
 * fetchSenderId acts only as a gate: without the sender id resource, no subscription happens.
 */
package app.geofence.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;
import app.logging.core.Preferences;
import app.push.PushPayload;
import plot.location.PushHandler;
import plot.location.PushReceiver;
import app.database.SettingsStore;
import app.matching.GeofenceMatchService;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;

import app.util.PlotUtil;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class GcmTokenManager implements PushHandler, ReceiverRegistry {

    public final Context context;
    /**
     * Set by setReceiver. dispatch casts it to GeofenceMatchService, so it must be set to one
     * before the first payload arrives.
     */
    public PushReceiver tokenListener;
    public Preferences preferences;

    public GcmTokenManager(Context context, Preferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    public Collection<String> getActions() {
        return Arrays.asList("plot.internal.push_refresh", "plot.internal.push_service");
    }

    @Override
    public void dispatch(Intent intent, BeaconCallback logger) {
        if ("plot.internal.push_service".equals(intent.getAction())) {
            // Expects a serializable Map<String,String> under the data extra, with the payload
            // string under the plot_v2 key.
            String pushData = ((Map<String, String>) intent.getSerializableExtra("data")).get("plot_v2");
            Optional<PushPayload> pushPayload = PlotUtil.decodePushPayload(context, pushData);
            // A payload that cannot be decoded comes back absent and is dropped without calling
            // the receiver.
            if (!pushPayload.isAbsent()) {
                ((GeofenceMatchService) tokenListener).dispatch(pushPayload.get(), logger);
            }
        } else if ("plot.internal.push_refresh".equals(intent.getAction())) {
            // A null token makes refreshToken resubscribe using the stored value.
            refreshToken(null);
        }
    }

    @Override
    public void refreshToken(String token) {
        // The stored value is only read here; this method never writes the new token back.
        Optional<String> storedGcm = ((SettingsStore) preferences).getStringSetting("PLOT_PUBLIC_KEY");

        try {
            if (token == null) {
                // With neither a passed token nor a stored one there is no topic to join, so the
                // refresh ends quietly.
                if (storedGcm.isAbsent()) return;
                token = storedGcm.get();
            }

            Optional<String> senderId = fetchSenderId();
            if (senderId.isAbsent()) return;

            // Move the subscription from the previously stored topic to the new one.
            if (!storedGcm.isAbsent() && !storedGcm.get().equals(token)) {
                // Example: a stored value of abc and a token of xyz unsubscribes abc_androidv2,
                // then subscribes xyz_androidv2. If both are abc, only the subscribe runs.
                unsubscribeFromTopic(storedGcm);
            }
            subscribeToTopic(token);

        } catch (Exception e) {
            PlotUtil.logError(context, "Gcm", "Failed to complete gcm token refresh.", e);
        }
    }

    public final Optional<String> fetchSenderId() {
        try {
            Resources resources = context.getResources();
            // getIdentifier returns 0 when no string resource has that name. getString(0) then
            // throws Resources.NotFoundException, which the first catch turns into Absent.
            String senderId = resources.getString(resources.getIdentifier("gcm_defaultSenderId", "string", context.getPackageName()));

            return new Present<String>(senderId);

        } catch (Resources.NotFoundException e) {
            PlotUtil.logDebug(context, Absent.INSTANCE, "Gcm", "No config file found for GCM. QuickSync disabled.");
            return Absent.INSTANCE;

        } catch (Exception e) {
            PlotUtil.logError(context, "Gcm", "Unhandled exception in getting sender id for QuickSync. You might not have a config file for GCM. QuickSync disabled.", e);
            return Absent.INSTANCE;
        }
    }

    public final void subscribeToTopic(String token) {
        try {
            // The topic is the token plus the _androidv2 suffix. unsubscribeFromTopic builds the
            // same name, so the two calls stay paired.
            FirebaseMessaging.getInstance().subscribeToTopic(token + "_androidv2");
        } catch (Exception e) {
            // Subscription errors are logged and not rethrown, so refreshToken never sees them.
            PlotUtil.logDebug(context, Absent.INSTANCE, "Gcm", "Failed to subscribe to topic: %s", e.getMessage());
        }
    }

    @Override
    public void setReceiver(PushReceiver listener) {
        this.tokenListener = listener;
    }

    public final void unsubscribeFromTopic(Optional<String> gcmToken) {
        try {
            // An absent value means no earlier topic is known, so there is nothing to leave.
            if (gcmToken.isAbsent()) return;

            String token = gcmToken.get();
            FirebaseMessaging.getInstance().unsubscribeFromTopic(token + "_androidv2");
        } catch (Exception e) {
            PlotUtil.logDebug(context, Absent.INSTANCE, "Gcm", "Failed to unsubscribe from topic: %s", e.getMessage());
        }
    }
}
