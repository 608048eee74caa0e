/*
 * Declares the operations the integration performs on the location engine: configuration, location
 * and user data updates, enabling and disabling, trigger tracking, and queries for triggers and
 * sent notifications or geotriggers. DeferredEngine implements it by queuing the void calls until
 * a real implementation is supplied.
 */
package app.plot.integration;

import android.location.Location;

import com.calravik.retail.android.BaseTrigger;
import com.calravik.retail.android.RequestContextualPageCallback;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.TriggerType;

import java.util.Collection;
import java.util.Map;

import app.util.Optional;

/**
 * Void methods can reach an implementation through DeferredEngine later, on the thread that calls
 * setTarget, rather than on the thread that first made the call.
 */
public interface Engine {
    void clearSentNotifications();

    void configure(String publicToken, Optional<Integer> smallIcon, Optional<Integer> accentColor, String smallIconName, String accentColorName, String notificationChannelName, Integer geofenceLimit, boolean forceUpdateToken, boolean startPlotEngine,
            Boolean emulatorTesting, Optional<Boolean> enableCombinedMonitoring, Optional<Boolean> enableBackgroundLocation);

    void updateLocation(Location location);

    void requestContextualPage(RequestContextualPageCallback requestContextualPageCallback);

    void trackTrigger(Collection<Map<String, String>> filters, TriggerType triggerType, Map<String, String> properties);

    void setAdvertisingId(String advertisingId, boolean optOut);

    void setLocationServicesRequestedDate(long dateInMillis);

    Optional<Long> getLocationServicesRequestedDate();

    /**
     * True while the Plot service is enabled.
     */
    boolean isEnabled();

    void sendDebugLog();

    void enable();

    void disable();

    void clearSentGeotriggers();

    void setUserProperty(String key, String value);

    /**
     * A null or empty label sends the event without an item id.
     */
    void sendAttributionEvent(String event, String label);

    Collection<BaseTrigger> getTriggers();

    Collection<SentNotification> getSentNotifications();

    Collection<SentGeotrigger> getSentGeotriggers();
}
