/*
 * Sends a request intent and waits for one broadcast reply that carries the same request id, then
 * hands that reply's "value" extra to a callback. registerReceiverAndSendIntent must be called
 * first. It creates the id, stamps it on the outgoing intent and registers this receiver for the
 * reply action, and only then sends, so the receiver is listening before any reply can arrive.
 * onReceive ignores broadcasts with a different id, and on a match it unregisters itself before
 * calling back, so the callback runs at most once per registration.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.util.PlotUtil;

import java.util.UUID;

public class AsynchronousBroadcastCaptureReceiver extends BroadcastReceiver {
    public final String action;
    public final Intent intent;
    public final Context context;
    public final AsynchronousBroadcastCaptureReceiverCallback callback;
    /**
     * Replaced on each registerReceiverAndSendIntent call, and replies are matched against it.
     */
    public String pendingRequestId;

    public AsynchronousBroadcastCaptureReceiver(Context receiverContext, String responseAction,
            Intent intent, AsynchronousBroadcastCaptureReceiverCallback callback) {
        this.context = receiverContext;
        this.action = responseAction;
        this.intent = intent;
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String requestId = intent.getStringExtra("requestId");
            // The comparison starts from the stored id, so a reply with no "requestId" extra
            // (null) just fails the match.
            if (pendingRequestId.equals(requestId)) {
                intent.setExtrasClassLoader(this.getClass().getClassLoader());
                context.unregisterReceiver(this);
                callback.handle(intent.getStringExtra("value"));
            }
        } catch (Exception ex) {
            PlotUtil.logError(context, "AsynchronousBroadcastCaptureReceiver", "Failed to handle message", ex);
        }
    }

    public void registerReceiverAndSendIntent() {
        IntentFilter filter = new IntentFilter(action);
        pendingRequestId = UUID.randomUUID().toString();
        intent.putExtra("requestId", pendingRequestId);
        // From Android 13 a receiver for an app-private action must say it is not exported
        // (Android 14 throws otherwise).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        PlotUtil.sendInternal("AsynchronousBroadcastCaptureReceiver", context, intent);
    }

    public interface AsynchronousBroadcastCaptureReceiverCallback {
        void handle(Object value);
    }
}
