/*
 * Handles the broadcast for an opened Plot notification. It reads the FilterableNotification from
 * the intent's "notification" extra and, when that notification has data, starts the app's launch
 * activity with the notification attached and tagged with the "calraVik" receiver id.
 */
package com.telbero.android.lib.controller.geofencing.calravik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.push.util.PushUtils;

import app.util.PlotUtil;
import com.calravik.retail.android.FilterableNotification;

/**
 * Starts the app's activity for an opened Plot notification that carries data.
 */
public class SGPlotNotificationOpenReceiver extends BroadcastReceiver {

    public String logTag = SGPlotNotificationOpenReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        PlotUtil.logHostInfo(logTag, "Notification opened");
        FilterableNotification notification = intent.getParcelableExtra("notification");
        // A missing notification, or one whose data is null, is ignored, and no activity is
        // started.
        if (notification != null && notification.getData() != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("notification", notification);

            Intent notificationIntent = PushUtils.getLaunchIntent(context, bundle);
            // PushUtils may return no launch intent, in which case the tap opens nothing.
            if(notificationIntent == null) {
                return;
            }
            notificationIntent.putExtra("sg-push-receiver-id", "calraVik");
            // A receiver's context is not an Activity, so starting an activity from it requires
            // FLAG_ACTIVITY_NEW_TASK.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(notificationIntent);
        }
    }
}
