/*
 * Buffers calls to an Engine that arrive before the real engine exists, then replays them in call
 * order once setTarget supplies it. Each void method wraps its arguments in a PendingCall and
 * passes it to enqueue. Under the shared lock, enqueue either appends the call to pendingCalls or,
 * once accepting is false, runs it directly on target. setTarget may be called once: it stores the
 * target, drains the queue one call at a time, and turns accepting off only when it finds the
 * queue empty. Query methods skip the queue and read target directly; while it is null they return
 * an empty result, return false or throw.
 */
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
     * Guards pendingCalls, accepting and the first assignment of target. It is never held while a
     * queued call runs, so engine code that calls back into this object does not block on it.
     */
    public final Object lock = new Object();
    /**
     * Volatile because getters and directly forwarded calls read it without the lock; setTarget
     * assigns it and nothing clears it.
     */
    public volatile Engine target = null;

    /**
     * Stays true while the queue is being drained, so calls made meanwhile join the end of the
     * queue instead of overtaking calls still waiting; only read and written under lock.
     */
    public boolean accepting = true;

    /**
     * First-in first-out list of calls made before draining finished; only touched under lock.
     */
    public LinkedList<PendingCall> pendingCalls = new LinkedList<>();

    public interface PendingCall {
        void run(Engine target);
    }

    public void setTarget(Engine target) {
        synchronized (lock) {
            // A second call throws before touching the queue, so only one thread ever drains it.
            if (this.target != null) {
                throw new IllegalStateException("Target already set");
            }
            this.target = target;
        }

        // Each call is taken under the lock but run after releasing it. A call enqueued mid-drain
        // is still picked up on a later pass: with queue [a] and b arriving while a runs, the
        // order is a, then b.
        while (true) {
            PendingCall pendingCall;
            synchronized (lock) {
                if (pendingCalls.isEmpty()) {
                    // Cleared in the same locked block that saw the queue empty, so no call can be
                    // added after this last check and be left unrun.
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
            // The choice between queuing and forwarding is made under the lock, but the call
            // itself runs after leaving it.
            if (accepting) {
                pendingCalls.add(pendingCall);
                callTarget = false;
            } else {
                callTarget = true;
            }
        }

        // Forward directly once the queue has been drained
        if (callTarget) {
            // Reached only after setTarget has assigned target and emptied the queue.
            pendingCall.run(target);
        }
    }

    @Override
    public void clearSentNotifications() {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.clearSentNotifications();
            }
        });
    }

    @Override
    public void configure(final String publicToken, final Optional<Integer> smallIcon, final Optional<Integer> accentColor, final String smallIconName,
            final String accentColorName, final String notificationChannelName, final Integer geofenceLimit, final boolean forceUpdateToken, final boolean startPlotEngine,
            final Boolean emulatorTesting, final Optional<Boolean> enableCombinedMonitoring, final Optional<Boolean> enableBackgroundLocation) {
        // All twelve arguments are final so the anonymous PendingCall can capture them; they reach
        // the engine unchanged and in the same order.
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.configure(publicToken, smallIcon, accentColor, smallIconName, accentColorName, notificationChannelName, geofenceLimit, forceUpdateToken,
                        startPlotEngine, emulatorTesting, enableCombinedMonitoring, enableBackgroundLocation);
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
        // The callback reaches the engine only when this queued call is forwarded, never before
        // setTarget.
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.requestContextualPage(callback);
            }
        });
    }

    @Override
    public void trackTrigger(final Collection<Map<String, String>> filters, final TriggerType triggerType,
            final Map<String, String> properties) {
        // The collections are captured by reference, so the engine sees their contents as they are
        // when the call runs, not when it was made.
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.trackTrigger(filters, triggerType, properties);
            }
        });
    }

    @Override
    public void setAdvertisingId(final String advertisingId, final boolean optOut) {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.setAdvertisingId(advertisingId, optOut);
            }
        });
    }

    /**
     * setLocationServicesRequestedDate and getLocationServicesRequestedDate are not queued; they
     * throw IllegalStateException until setTarget has been called.
     */
    @Override
    public void setLocationServicesRequestedDate(long dateInMillis) {
        // Copied to a local so the null check and the call see the same value of the volatile
        // field.
        Engine target = this.target;
        if (target == null) {
            throw new IllegalStateException("Initialization not complete");
        }
        target.setLocationServicesRequestedDate(dateInMillis);
    }

    @Override
    public Optional<Long> getLocationServicesRequestedDate() {
        Engine target = this.target;
        if (target == null) {
            throw new IllegalStateException("Initialization not complete");
        }
        return target.getLocationServicesRequestedDate();
    }

    @Override
    public boolean isEnabled() {
        // Reports false until target is set; after that it reflects the engine even while queued
        // calls such as enable are still being replayed.
        Engine target = this.target;
        return target != null && target.isEnabled();
    }


    @Override
    public void sendDebugLog() {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.sendDebugLog();
            }
        });
    }

    @Override
    public void enable() {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.enable();
            }
        });
    }

    @Override
    public void disable() {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.disable();
            }
        });
    }

    @Override
    public void clearSentGeotriggers() {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.clearSentGeotriggers();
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
    public void sendAttributionEvent(final String event, final String label) {
        enqueue(new PendingCall() {
            @Override
            public void run(Engine target) {
                target.sendAttributionEvent(event, label);
            }
        });
    }

    @Override
    public Collection<BaseTrigger> getTriggers() {
        // Reads cannot wait in the queue because they must return now; before setTarget this and
        // the two getters below yield an immutable empty list.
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
