package app.datasync;

import android.content.Context;
import android.content.Intent;

import app.logging.core.EventStore;
import app.database.SqlEventStore;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;
import app.plot.model.ContextPayload;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.system.UtcClock;

import app.util.PlotUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks live trigger contexts by UUID string, with a reference count and a creation-time timeout.
 */
public final class TriggerContextStore implements Marker {

    public TriggerContextStore(final UtcClock clock,
                            final EventStore eventLog,
                            final Context context,
                            final int blockTimeout) {
        super();
        this.clock = clock;
        this.eventLog = eventLog;
        // The map is synchronized per call; expireContexts holds its lock while it iterates.
        this.contexts = Collections.synchronizedMap(new HashMap<String, PlotContext>());
        this.context = context;
        this.timeoutMillis = blockTimeout;
    }

    public final int timeoutMillis;
    public final Map<String, PlotContext> contexts;
    public final UtcClock clock;
    public final EventStore eventLog;
    public final Context context;

    /**
     * Returns the {@link PlotContext} that is associated with the {@link Intent}, if any.
     *
     * @param intent The {@link Intent} to get the {@link PlotContext} from.
     * @return The {@link PlotContext} associated with the {@link Intent} if any, otherwise {@link Absent}.
     */
    public Optional<PlotContext> findContext(Intent intent) {
        String intentId = intent.getStringExtra("CONTEXT_INTENT_ID");
        if (intentId == null) {
            // Logs the missing key and returns Absent.
            PlotUtil.logDebug(context, Absent.INSTANCE, "PlotContext", "Intent doesn't contain plotContext key");
            return Absent.INSTANCE;
        }
        return contexts.containsKey(intentId) ? new Present<PlotContext>(contexts.get(intentId))
                : Absent.INSTANCE;
    }

    /**
     * Releases the reference to the {@link PlotContext} and, if the reference counter reaches 0,
     * removes it together with all contexts that have timed out.
     *
     * @param optContext The {@link PlotContext} to eventually release.
     */
    public void expireContexts(Optional<PlotContext> optContext) {
        if (isActive(optContext)) {
            adjustRefCount(optContext.get(), false);
            if (optContext.get().lock == 0) {
                removeContext(optContext.get());
                List<PlotContext> contextsToClose = new ArrayList<PlotContext>();
                Calendar now = clock.utcNow();
                // A synchronized map must be locked while it is iterated, or a context created on
                // another thread meanwhile breaks the iteration.
                synchronized (contexts) {
                    for (Map.Entry<String, PlotContext> entry : contexts.entrySet()) {
                        PlotContext ctx = entry.getValue();
                        // The same Calendar is reused on each pass; setTime resets it before the
                        // timeout is added.
                        now.setTime(ctx.creationDate);
                        now.add(Calendar.MILLISECOND, timeoutMillis);
                        // The expiry check uses new Date() rather than the clock, for example created
                        // 10:00:00.000 with a 5000 ms timeout expires after 10:00:05.000.
                        if (new Date().after(now.getTime())) {
                            contextsToClose.add(ctx);
                            PlotUtil.logDebug(context, Absent.INSTANCE, "PlotContext", "PlotContext timeout: %s", ctx.toString());
                        }
                    }
                }
                // Removal happens in a second loop so the map is not changed while it is being
                // iterated.
                for (PlotContext ctx : contextsToClose) {
                    removeContext(ctx);
                }
            }
        }
    }

    public final boolean isActive(Optional<PlotContext> optContext) {
        if (optContext.isAbsent()) {
            // No valid context available
            return false;
        }
        // A context already removed, for example by timeout, counts as inactive, so its count is
        // not changed again.
        if (!contexts.containsKey(optContext.get().uuid.toString())) {
            new StringBuilder("Context was already removed. PlotContext: ").append(optContext.get().toString()).toString();
            return false;
        }
        return true;
    }

    /**
     * Attaches the context to the Intent by writing its UUID attribute to the Intent.
     *
     * @param intent     The Intent for which the context will be attached
     * @param optContext The context which will be attached to the Intent, if present
     */
    public void attachContextId(Intent intent, Optional<PlotContext> optContext) {
        if (!optContext.isAbsent()) {
            intent.putExtra("CONTEXT_INTENT_ID", optContext.get().uuid.toString());
        }
    }

    public final void removeContext(PlotContext context) {
        // The buffered log contents are copied under the payload's own lock before being written
        // as a debuglog_entry.
        if (context.logContext.isEnabled()) {
            Date logTime = new Date();
            Map<String, String> extraInfo = new HashMap<String, String>();

            final ContextPayload logContext = context.logContext;

            String contents;
            synchronized (logContext.lock) {
                contents = logContext.contents.toString();
            }


            extraInfo.put("contents", contents);
            ((SqlEventStore) eventLog).logEventWithContext("debuglog_entry", logTime, extraInfo, new Present<PlotContext>(context));
            context.uuid.toString();
        }

        // The context is unregistered even when logging is disabled.
        contexts.remove(context.uuid.toString());
    }

    /**
     * Creates and registers a new context with an empty issue location.
     *
     * @param triggerType Type of trigger these contexts belong to
     */
    public Optional<PlotContext> createContext(TriggerSource triggerType, Class<?> clazz) {
        return createContext(triggerType, "", clazz);
    }

    /**
     * The context is registered under its UUID before it is returned, so findContext can locate it
     * right away.
     */
    public Optional<PlotContext> createContext(TriggerSource triggerType, String issueLocation, Class<?> clazz) {
        PlotContext context = new PlotContext(triggerType, issueLocation, clazz, new Date());
        contexts.put(context.uuid.toString(), context);
        return new Present<PlotContext>(context);
    }

    /**
     * Increments the reference counter of the context if it is still registered.
     *
     * @param optContext The {@link PlotContext} whose reference counter is incremented
     */
    public void closeContext(Optional<PlotContext> optContext) {
        // Despite the name, this increments the reference count, and only for a context that is
        // still registered.
        if (isActive(optContext) && contexts.containsKey(optContext.get().uuid.toString())) {
            adjustRefCount(optContext.get(), true);
        }
    }

    public final Object lock = new Object();

    /**
     * Changes the reference counter in a synchronized manner.
     *
     * @param ctx       The {@link PlotContext} for which the reference counter will be changed.
     * @param increment Whether the counter will be incremented or decremented.
     */
    public final void adjustRefCount(PlotContext ctx, boolean increment) {
        // A single store-wide lock guards the lock counter of every context.
        synchronized (lock) {
            if (increment) {
                ctx.lock++;
            } else {
                ctx.lock--;
            }
        }
    }
}
