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

import com.google.android.gms.internal.measurement.zzgp;

/**
 * Builds the persistent notification shown while the service runs in the background.
 */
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

    public final Notification buildNotification(Optional<String> optional, Optional<PendingIntent> optional2, String str, Optional<Integer> optional3) {
        // The channel is created once per instance on API 26 and later, where channels are
        // required. Its importance is low, it shows no badge or lights, and it is hidden on the
        // lock screen.
        if (!this.channelCreated && Build.VERSION.SDK_INT >= 26) {
            this.channelCreated = true;
            NotificationManager notificationManager = this.notificationManager;
            NotificationChannel notificationChannel = new NotificationChannel("Plot-sticky-channel", "Background updates", 2);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(-1);
            notificationChannel.enableLights(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        int i2 = android.R.drawable.star_on;
        // Icon precedence: an explicit non-zero icon, then the app icon, then a system star.
        if (optional3.orElse(0).intValue() != 0) {
            i2 = optional3.get().intValue();
        } else if (this.context.getApplicationInfo().icon != 0) {
            i2 = this.context.getApplicationInfo().icon;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "Plot-sticky-channel");
        builder.setSmallIcon(i2);
        // Sets a group key, a service category and the tag-like "plot-sticky" value.
        builder.setAutoCancel(false);
        builder.setGroup("plot-sticky");
        builder.setContentText(str);
        builder.setPriority(-1);
        builder.setVisibility(-1);
        builder.setCategory("service");
        builder.setLocalOnly(true);
        builder.setShowWhen(false);
        if (optional2.isPresent()) {
            builder.setContentIntent(optional2.get());
        }
        if (optional.isPresent()) {
            builder.setContentTitle(optional.get());
        }
        Notification result = builder.build();
        // FLAG_ONGOING_EVENT | FLAG_NO_CLEAR
        result.flags |= 0x22;
        return result;
    }

    /**
     * Falls back to a fixed label when the app's label resource cannot be loaded; the result is
     * always present.
     */
    public final Optional<String> getAppLabel() {
        int i;
        String string;
        try {
            i = this.context.getApplicationInfo().labelRes;
            string = this.context.getString(i);
        } catch (Exception unused) {
            string = "Plot Projects";
            zzgp.a(this.context, (Optional) Absent.INSTANCE, "STICKY_NOTIFICATION", "App name resource not found, setting Plot default", new Object[0]);
        }
        return new Present<>(string);
    }
}
