package app.plot.integration;

import android.location.Location;

import com.calravik.retail.android.BaseTrigger;
import com.calravik.retail.android.RequestContextualPageCallback;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.TriggerType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import app.util.Optional;

/**
 * Queues calls to the engine until the actual engine has been set, then forwards them in order.
 */
public class DeferredEngine implements Engine {
    /**
     * lock guards target, accepting and pendingCalls together.
     */
    public final Object lock = new Object();
    public volatile Engine target = null;

    /**
     * Stays true until setTarget has drained the queue, so calls made during the drain are still
     * appended and keep their order.
     */
    public boolean accepting = true;

    public LinkedList<PendingCall> pendingCalls = new LinkedList<>();

    public interface PendingCall {
        void run(Engine target);
    }

    /**
     * Calling it a second time throws. Queued calls run outside the lock, so a call may enqueue
     * more work without deadlock; the loop takes that work too. accepting is set false only when
     * the queue is found empty, so a direct call can never overtake a queued one. If a queued call
     * throws, the drain stops and accepting stays true, so later calls only queue.
     */
    public void setTarget(Engine target) {
        synchronized (lock) {
            if (this.target != null) {
                throw new IllegalStateException("Target already set");
            }
            this.target = target;
        }

        while (true) {
            PendingCall pendingCall;
            synchronized (lock) {
                if (pendingCalls.isEmpty()) {
                    accepting = false;
                    return;
                } else {
                    pendingCall = pendingCalls.removeFirst();
                }
            }
            pendingCall.run(this.target);
        }
    }

    public final void enqueue(PendingCall pendingCall) {
        boolean callTarget;
        synchronized (lock) {
            if (accepting) {
                pendingCalls.add(pendingCall);
                callTarget = false;
            } else {
                callTarget = true;
            }
        }

        // Forward directly once the queue has been drained
        if (callTarget) {
            // target is read without the lock, but accepting became false only after target was
            // set, which the lock's ordering makes visible here.
            pendingCall.run(target);
        }
    }

    @Override
    public void start() {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.start();
            }
        });
    }

    @Override
    public void configure(String appId, Optional<Integer> notificationColor, Optional<Integer> notificationIcon, String apiUrl,
            String wsUrl, String defaultUrl, Integer syncInterval, boolean allowGmsFusedLocationProvider, boolean enablePreloadingForInApp,
            Boolean h5AppEnabled, Optional<Boolean> cloudMessagingEnabled, Optional<Boolean> proximityToIncludedTriggerTypes) {
        // Copies into finals so the anonymous PendingCall can capture them.
        final String appId1 = appId;
        final Optional<Integer> notificationColor1 = notificationColor;
        final Optional<Integer> notificationIcon1 = notificationIcon;
        final String apiUrl1 = apiUrl;
        final String wsUrl1 = wsUrl;
        final String defaultUrl1 = defaultUrl;
        final Integer syncInterval1 = syncInterval;
        final boolean allowGmsFusedLocationProvider1 = allowGmsFusedLocationProvider;
        final boolean enablePreloadingForInApp1 = enablePreloadingForInApp;
        final Boolean h5AppEnabled1 = h5AppEnabled;
        final Optional<Boolean> cloudMessagingEnabled1 = cloudMessagingEnabled;
        final Optional<Boolean> proximityToIncludedTriggerTypes1 = proximityToIncludedTriggerTypes;
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.configure(appId1, notificationColor1, notificationIcon1, apiUrl1, wsUrl1, defaultUrl1, syncInterval1, allowGmsFusedLocationProvider1,
                        enablePreloadingForInApp1, h5AppEnabled1, cloudMessagingEnabled1, proximityToIncludedTriggerTypes1);
            }
        });
    }

    @Override
    public void updateLocation(final Location location) {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.updateLocation(location);
            }
        });
    }

    @Override
    public void requestContextualPage(final RequestContextualPageCallback callback) {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.requestContextualPage(callback);
            }
        });
    }

    @Override
    public void trackTrigger(final Collection<Map<String, String>> analyticsConfig, final TriggerType triggerType,
            final Map<String, String> payload) {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.trackTrigger(analyticsConfig, triggerType, payload);
            }
        });
    }

    @Override
    public void setFlag(final String flag, final boolean value) {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.setFlag(flag, value);
            }
        });
    }

    /**
     * setTimeout and getLastSeenTime are not queued; they throw IllegalStateException until
     * setTarget has been called.
     */
    @Override
    public void setTimeout(long timeout) {
        // Read once into a local so the null check and the call see the same value.
        Engine target = this.target;
        if (target == null) {
            throw new IllegalStateException("Initialization not complete");
        }
        target.setTimeout(timeout);
    }

    @Override
    public Optional<Long> getLastSeenTime() {
        Engine target = this.target;
        if (target == null) {
            throw new IllegalStateException("Initialization not complete");
        }
        return target.getLastSeenTime();
    }

    /**
     * False until a target is set; after that it follows the target.
     */
    @Override
    public boolean isReady() {
        Engine target = this.target;
        return target != null && target.isReady();
    }


    @Override
    public void reset() {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.reset();
            }
        });
    }

    @Override
    public void pause() {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.pause();
            }
        });
    }

    @Override
    public void resume() {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.resume();
            }
        });
    }

    @Override
    public void shutdown() {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.shutdown();
            }
        });
    }

    @Override
    public void setUserProperty(final String key, final String value) {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.setUserProperty(key, value);
            }
        });
    }

    @Override
    public void removeProperty(final String key, final String value) {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.removeProperty(key, value);
            }
        });
    }

    /**
     * The three getters return empty lists before a target exists, not null and not an exception.
     */
    @Override
    public Collection<BaseTrigger> getTriggers() {
        Engine target = this.target;
        if (target != null) {
            return target.getTriggers();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public Collection<SentNotification> getSentNotifications() {
        Engine target = this.target;
        if (target != null) {
            return target.getSentNotifications();
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public Collection<SentGeotrigger> getSentGeotriggers() {
        Engine target = this.target;
        if (target != null) {
            return target.getSentGeotriggers();
        } else {
            return Collections.emptyList();
        }
    }
}
