package app.util;

import app.plot.model.Region;
import com.calravik.retail.android.FilterableNotification;

/** Builds the notification the app sees for a matched region. */
public interface NotificationFactorySource {
    FilterableNotification create(Region region, String matchId, int smallIcon, int accentColor);
}
