/*
 * Keeps the device subscribed to an HMS Push topic derived from the stored public key and passes
 * incoming push data to the receiver. refreshToken compares the key it is given with the
 * PLOT_PUBLIC_KEY setting. On a change it deletes the old token and unsubscribes the old topic,
 * then fetches a token and subscribes to the new one. dispatch routes two internal actions: a
 * refresh re-runs refreshToken with the stored key, and a push-service intent has its plot_v2
 * field decoded into a PushPayload for the receiver.
 */
package app.hms.beacon;

import android.content.Context;
import android.content.Intent;

import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;
import app.database.SettingsStore;
import plot.location.PushHandler;
import plot.location.PushReceiver;
import app.logging.core.Preferences;
import app.matching.GeofenceMatchService;
import app.push.PushPayload;

import app.util.Absent;
import app.util.Optional;

import app.util.PlotUtil;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessaging;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class HmsPushHandler implements PushHandler, ReceiverRegistry {

    public final Context context;
    /**
     * Set through setReceiver and used as a GeofenceMatchService for decoded payloads.
     */
    public PushReceiver receiver;
    /**
     * Read as a SettingsStore to get the current public key.
     */
    public Preferences preferences;

    public HmsPushHandler(Context context, Preferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    public void setReceiver(PushReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Worked cases: with stored key k1 and a null argument, the key becomes k1, nothing is
     * dropped, and the device subscribes to k1_androidv2. With argument k2, the k1 token is
     * deleted, k1_androidv2 is unsubscribed and k2_androidv2 is subscribed. With no stored key and
     * null, it returns at once. Any exception is logged and skips the remaining steps.
     */
    @Override
    public void refreshToken(String newPublicKey) {
        Optional<String> currentPublicKey = ((SettingsStore) this.preferences).getStringSetting("PLOT_PUBLIC_KEY");
        try {
            if (newPublicKey == null) {
                if (currentPublicKey.isAbsent()) {
                    return;
                }
                newPublicKey = currentPublicKey.get();
            }
            // A changed key means a new topic: drop the old token and topic first.
            if (!currentPublicKey.isAbsent() && !currentPublicKey.get().equals(newPublicKey)) {
                String appId = AGConnectServicesConfig.fromContext(this.context).getString("client/app_id");
                HmsInstanceId.getInstance(this.context).deleteToken(appId, "HCM");
                unsubscribeTopic(currentPublicKey);
            }
            String appId = AGConnectServicesConfig.fromContext(this.context).getString("client/app_id");
            HmsInstanceId.getInstance(this.context).getToken(appId, "HCM");
            subscribeTopic(newPublicKey);
        } catch (Exception e) {
            PlotUtil.logError(this.context, "HmsQuickSync", "Failed to complete hms token refresh.", e);
        }
    }

    /**
     * An absent key means there is no old topic, so it returns at once; the outcome of the
     * asynchronous unsubscribe is only logged.
     */
    public final void unsubscribeTopic(Optional<String> publicKey) {
        try {
            if (publicKey.isAbsent()) {
                return;
            }
            // The topic name appends _androidv2 to the key, the same way subscribeTopic builds it.
            String newTopic = publicKey.get() + "_androidv2";
            HmsMessaging.getInstance(this.context).unsubscribe(newTopic).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    boolean res = task.isSuccessful();
                    PlotUtil.logDebug(context, Absent.INSTANCE, "HmsQuickSync", "Topic subscription status: %s", res);
                }
            });
        } catch (Exception e) {
            PlotUtil.logDebug(this.context, Absent.INSTANCE, "HmsQuickSync", "Failed to unsubscribe from HMS topic: %s", e.getMessage());
        }
    }

    @Override
    public Collection<String> getActions() {
        // The only two actions dispatch acts on; an intent with any other action does nothing
        // there.
        return Arrays.asList("plot.internal.push_refresh", "plot.internal.push_service");
    }

    public final void subscribeTopic(String publicKey) {
        try {
            String fullTopic = publicKey + "_androidv2";
            HmsMessaging messaging = HmsMessaging.getInstance(this.context);
            // Auto-init is turned on only when it is currently off, before the subscription is
            // requested.
            if (!messaging.isAutoInitEnabled()) {
                messaging.setAutoInitEnabled(true);
            }
            // Completion only logs the outcome; a failed subscription is not retried.
            messaging.subscribe(fullTopic).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    boolean res = task.isSuccessful();
                    PlotUtil.logDebug(context, Absent.INSTANCE, "HmsQuickSync", "Topic subscription status: %s", res);
                }
            });
        } catch (Exception e) {
            PlotUtil.logDebug(this.context, Absent.INSTANCE, "HmsQuickSync", "Failed to subscribe to HMS topic: %s", e.getMessage());
        }
    }

    @Override
    public void dispatch(Intent intent, BeaconCallback callback) {
        // A refresh passes null so that refreshToken reuses the stored key.
        if ("plot.internal.push_refresh".equals(intent.getAction())) {
            refreshToken(null);
        } else if ("plot.internal.push_service".equals(intent.getAction()) && intent.hasExtra("data")) {

            // The extra is read as a String map; a missing plot_v2 key gives null from the map,
            // and that null is passed on to decodePushPayload.
            Map<String, String> data = (Map<String, String>) intent.getSerializableExtra("data");
            String plotV2 = data.get("plot_v2");

            Optional<PushPayload> pushPayload = PlotUtil.decodePushPayload(this.context, plotV2);
            // Only a parsed payload reaches the receiver, which must already have been set through
            // setReceiver.
            if (!pushPayload.isAbsent()) {
                PlotUtil.logDebug(this.context, Absent.INSTANCE, "HmsQuickSync", "Received push message");
                ((GeofenceMatchService) this.receiver).dispatch(pushPayload.get(), callback);
            }
        }
    }
}
