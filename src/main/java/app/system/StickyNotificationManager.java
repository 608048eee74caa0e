/*
 * Builds the ongoing, low-priority notification shown during background work and creates its
 * channel once per instance on Android O and later. The icon comes from the caller, then the app,
 * then a system star. The notification is hidden on the lock screen and cannot be swiped away.
 * getAppLabel returns the app's label, or a fixed default when the resource cannot be read.
 */
package app.system;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.util.Absent;
import app.util.Optional;
import app.util.Present;

import app.util.PlotUtil;

public final class StickyNotificationManager implements Notifier {
    public final Context context;
    public final ContextProvider contextProvider;
    public final NotificationManager notificationManager;
    public boolean channelCreated = false;

    public StickyNotificationManager(Context context, ContextProvider contextProvider, NotificationManager notificationManager) {
        this.context = context;
        this.contextProvider = contextProvider;
        this.notificationManager = notificationManager;
    }

    public final Notification buildNotification(Optional<String> title, Optional<PendingIntent> contentIntent, String text, Optional<Integer> icon) {
        // The flag stops repeated channel creation; on releases before O it stays false, but the
        // branch is never taken.
        if (!this.channelCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.channelCreated = true;
            // The channel must exist under this id before the builder below refers to it on
            // Android O and later; low importance, no badge, no lights and secret visibility keep
            // it unobtrusive.
            NotificationChannel notificationChannel = new NotificationChannel("Plot-sticky-channel", "Background updates", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.enableLights(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        int smallIcon = android.R.drawable.star_on;
        // An absent icon or an icon of 0 counts as unset: Present(0) falls through to the app
        // icon, and if that is also 0 the star remains.
        if (icon.orElse(0) != 0) {
            smallIcon = icon.get();
        } else if (this.context.getApplicationInfo().icon != 0) {
            smallIcon = this.context.getApplicationInfo().icon;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "Plot-sticky-channel");
        builder.setSmallIcon(smallIcon);
        // Sets a group key, a service category and the tag-like "plot-sticky" value.
        builder.setAutoCancel(false);
        builder.setGroup("plot-sticky");
        builder.setContentText(text);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        builder.setCategory("service");
        builder.setLocalOnly(true);
        builder.setShowWhen(false);
        if (contentIntent.isPresent()) {
            builder.setContentIntent(contentIntent.get());
        }
        if (title.isPresent()) {
            builder.setContentTitle(title.get());
        }
        Notification result = builder.build();
        // The ongoing and no-clear flags are added after build so the user cannot dismiss it,
        // while setAutoCancel(false) keeps a tap from removing it.
        result.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        return result;
    }

    public final Optional<String> getAppLabel() {
        int labelRes;
        String label;
        try {
            // When the label is a literal string, labelRes is 0 and getString throws, so the
            // default label is used; either way the result is Present.
            labelRes = this.context.getApplicationInfo().labelRes;
            label = this.context.getString(labelRes);
        } catch (Exception unused) {
            label = "Plot Projects";
            PlotUtil.logDebug(this.context, Absent.INSTANCE, "STICKY_NOTIFICATION", "App name resource not found, setting Plot default");
        }
        return new Present<>(label);
    }
}
