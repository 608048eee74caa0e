package com.telbero.android.lib.controller.geofencing.calravik;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.store.client.lib.R;
import app.push.util.PushUtils;

import app.util.PlotUtil;
import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.NotificationFilterBroadcastReceiver;

import java.util.List;

/**
 * Attaches a notification to each Plot notification that opens the app when it is tapped.
 *
 */
public class SGPlotNotificationFilterReceiver extends NotificationFilterBroadcastReceiver{

    public String logTag = SGPlotNotificationFilterReceiver.class.getSimpleName();

    /**
     * Returns the same list it receives, with each entry given its own notification; entries whose
     * intent cannot be built keep whatever notification they had.
     */
    @Override
    public List<FilterableNotification> filterNotifications(final List<FilterableNotification> notifications) {
        Context context = getContext();
        // make sure to create a notification channel, this is the channel with id: "shopping_notification_channel"
        PushUtils.createNotificationChannel(context, "shopping_notification_channel","Shopping");
        String contentTitle = context.getString(R.string.app_name);

        PlotUtil.logHostInfo(logTag, "got filterable notifications.");
        for(FilterableNotification notification : notifications) {
            PlotUtil.logHostInfo(logTag, "filterable notification: " + notification.toString());
            String notificationId = notification.getId();
            Bundle extras = new Bundle();
            // The open receiver reads this parcelable back under the same "notification" key, so
            // the key must stay in step there.
            extras.putParcelable("notification", notification);

            // use PushUtils to create the intent
            Intent notificationIntent = PushUtils.getLaunchIntent(context, extras);
            // A null intent skips only this notification; the rest of the list is still processed.
            if(notificationIntent == null) {
                continue;
            }
            notificationIntent.putExtra("sg-push-receiver-id", "calraVik");

            // The request code comes from the notification id's hash so that each notification
            // gets its own PendingIntent; equal ids, or colliding hashes, share one, and
            // FLAG_UPDATE_CURRENT then replaces the earlier extras. FLAG_ONE_SHOT allows the
            // intent to fire only once. Android 12+ requires FLAG_IMMUTABLE or FLAG_MUTABLE.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                notificationId.hashCode(),
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT
                    | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notificationToShow = PushUtils.buildNotification(context,
                "shopping_notification_channel", // android notification channel to use
                contentTitle,                            // a title for the notification
                // Currently the title is just the app name.
                notification.getMessage(),               // a message for the notification
                pendingIntent                                 // a pending intent
            );

            notification.setNotification(notificationToShow);
        }
        return notifications;
    }
}
