package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.PlotUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's notification filter (action "&lt;package&gt;.plot.FilterNotifications"): the
 * app decides which of the offered notifications are shown, and may attach its own Notification to
 * each. The SDK calls onReceive directly on the main thread; the selection goes back to the SDK as
 * a showNotifications broadcast.
 */
public abstract class NotificationFilterBroadcastReceiver extends BroadcastReceiver {

    /**
     * Replaced on every onReceive, so it holds the latest caller's context until the next call.
     */
    private Context context;

    /** Returns the notifications to show, out of those offered. */
    public abstract List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications);

    /** The context the receiver was called with; valid during filterNotifications. */
    public Context getContext() {
        return context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // The list holds SDK parcelables, so the extras need this class loader before the list is
        // read.
        intent.setExtrasClassLoader(FilterableNotification.class.getClassLoader());
        ArrayList<FilterableNotification> notifications = intent.getParcelableArrayListExtra("notifications");
        // A missing list counts as no offers; the filter still runs and a reply is still sent.
        if (notifications == null) {
            notifications = new ArrayList<>();
        }
        // The filter gets its own list, so the offered list sent back stays as it was.
        List<FilterableNotification> selected = filterNotifications(new ArrayList<>(notifications));
        Intent reply = new Intent("com.calravik.internal.showNotifications", null, context, PlotBroadcastHandler.class);
        reply.putParcelableArrayListExtra("notificationsSelected",
                selected == null ? new ArrayList<FilterableNotification>() : new ArrayList<>(selected));
        reply.putParcelableArrayListExtra("notificationsAll", notifications);
        // -1 when the request carried no lockIndex; the value is passed back unchanged.
        reply.putExtra("lockIndex", intent.getIntExtra("lockIndex", -1));
        String contextId = intent.getStringExtra("CONTEXT_INTENT_ID");
        if (contextId != null) {
            reply.putExtra("CONTEXT_INTENT_ID", contextId);
        }
        PlotUtil.sendInternal("NotificationFilterBroadcastReceiver", context, reply);
    }
}
