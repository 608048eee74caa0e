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
 * Operations of the location and trigger engine. DeferredEngine decides which of these calls are
 * queued and which are read directly.
 */
public interface Engine {
    void start();

    void configure(String appId, Optional<Integer> notificationColor, Optional<Integer> notificationIcon, String apiUrl, String wsUrl, String defaultUrl, Integer syncInterval, boolean allowGmsFusedLocationProvider, boolean enablePreloadingForInApp,
            Boolean h5AppEnabled, Optional<Boolean> cloudMessagingEnabled, Optional<Boolean> proximityToIncludedTriggerTypes);

    void updateLocation(Location location);

    void requestContextualPage(RequestContextualPageCallback requestContextualPageCallback);

    void trackTrigger(Collection<Map<String, String>> analyticsConfig, TriggerType triggerType, Map<String, String> payload);

    void setFlag(String flag, boolean value);

    void setTimeout(long timeout);

    /**
     * The return value is wrapped in Optional, so a caller can be handed an empty result.
     */
    Optional<Long> getLastSeenTime();

    /**
     * True only once the engine can serve requests.
     */
    boolean isReady();

    void reset();

    void pause();

    void resume();

    void shutdown();

    void setUserProperty(String key, String value);

    /**
     * Takes both a key and a value; implementations decide how the value is used.
     */
    void removeProperty(String key, String value);

    Collection<BaseTrigger> getTriggers();

    Collection<SentNotification> getSentNotifications();

    Collection<SentGeotrigger> getSentGeotriggers();
}
