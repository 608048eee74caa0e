/*
 * Builds the broadcast PendingIntent that fires when a notification is tapped. It targets
 * PlotBroadcastHandler and carries a new notification built from the original's values, the
 * landing-page and app-link flags and, optionally, an inner PendingIntent for the receiver to
 * forward.
 */
package app.system;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.logging.core.NotificationPoster;
import app.util.NotificationFactorySource;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotBroadcastHandler;

import java.util.Random;

public class NotificationIntentFactory implements NotificationPoster {
    public final Context context;
    public boolean enabled = false;
    public final NotificationManager notificationManager;
    public final NotificationFactorySource factory;
    public final ContextProvider contextProvider;
    /**
     * Supplies the random request codes used in createClickIntent.
     */
    public final Random random = new Random();

    public NotificationIntentFactory(Context context, NotificationManager notificationManager, ContextProvider contextProvider, NotificationFactorySource factory) {
        this.context = context;
        this.notificationManager = notificationManager;
        this.contextProvider = contextProvider;
        this.factory = factory;
    }

    public final PendingIntent createClickIntent(FilterableNotification filterableNotification, PendingIntent pendingIntent, boolean isLandingPage, boolean isAppLink) {
        Intent intent = new Intent("com.calravik.internal.clicked", null, this.context, PlotBroadcastHandler.class);
        this.factory.getClass();
        // The extra is a new FilterableNotification built from the original's values, not the
        // caller's instance.
        intent.putExtra("notification",
                new FilterableNotification(filterableNotification.getCampaignId(), filterableNotification.getId(), filterableNotification.getRegionType(),
                filterableNotification.getInternalId(), filterableNotification.getMatchId(), filterableNotification.getMessage(), filterableNotification.getData(),
                filterableNotification.getGeofenceLatitude(), filterableNotification.getGeofenceLongitude(), filterableNotification.getMatchRange(),
                filterableNotification.getHandlerType(), filterableNotification.getTrigger(), filterableNotification.getDwellingMinutes(),
                filterableNotification.getNotificationSmallIcon(), filterableNotification.getNotificationAccentColor(), filterableNotification.l,
                filterableNotification.getTriggerProperties(), filterableNotification.getMatchPayload()));
        intent.putExtra("isLandingPage", isLandingPage);
        intent.putExtra("isAppLink", isAppLink);
        // With no inner PendingIntent, FLAG_ONE_SHOT lets the tap intent be sent only once; with
        // one, no extra flag is added besides FLAG_IMMUTABLE.
        int flags = 0;
        if (pendingIntent != null) {
            intent.putExtra("pendingIntent", pendingIntent);
        } else {
            flags = PendingIntent.FLAG_ONE_SHOT;
        }
        // A random request code keeps each PendingIntent distinct, so one tap target does not
        // overwrite another's extras. Codes range from 0 to Integer.MAX_VALUE minus one.
        // Android 12+ requires the mutability flag on every PendingIntent.
        return PendingIntent.getBroadcast(this.contextProvider.context, this.random.nextInt(Integer.MAX_VALUE), intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
