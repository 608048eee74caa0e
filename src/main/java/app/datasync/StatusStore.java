/*
 * Answers in-app requests for the current contextual page and stores pages from triggered regions.
 * dispatch serves a cached page while it is younger than cacheDuration. Otherwise it schedules a
 * foreground geofence match whose ContextualPageCallback calls sendCachedPage once the match
 * finishes. sendCachedPage broadcasts the page data, or an empty value, with the caller's
 * requestId, logs an analytics event and expires the request's context. storePage and
 * removePageForTrigger write the contextual_page table directly through the repository's database.
 */
package app.datasync;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;

import app.util.PlotUtil;

import app.database.ContextualPageRepository;
import app.database.SqlEventStore;
import app.database.TableStore;
import app.geofence.monitor.GeofenceTrace;
import app.logging.core.ContextualPageStore;
import app.logging.core.EventStore;
import app.matching.GeofenceMatchService;
import app.plot.model.ContextualPage;
import app.plot.model.PlotContext;
import app.plot.model.Region;
import app.plot.model.RegionType;
import app.plot.model.TriggerSource;
import app.system.UtcClock;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;
import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class StatusStore implements ReceiverRegistry{
    public final Context context;
    public final ContextualPageStore pageCache;
    public final UtcClock clock;
    /**
     * Cache lifetime in milliseconds, compared in dispatch against a page's age.
     */
    public final int cacheDuration;
    public final Marker contextTracker;
    public final EventStore analytics;
    /**
     * Starts as Absent and is public so it can be set later; until a service is present, each
     * uncached request goes to the error branch in dispatch.
     */
    public Optional<GeofenceMatchService> geofenceService;

    public StatusStore(Context context, ContextualPageStore pageCache, UtcClock clock, int cacheDurationSeconds, Marker contextTracker, EventStore analytics) {
        this.geofenceService = Absent.INSTANCE;
        this.context = context;
        this.pageCache = pageCache;
        this.clock = clock;
        // Seconds become milliseconds, for example 300 gives 300000. The int product overflows for
        // inputs above 2147483 seconds.
        this.cacheDuration = (cacheDurationSeconds * 1000);
        this.contextTracker = contextTracker;
        this.analytics = analytics;
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singletonList("com.calravik.internal.get_contextual_page");
    }

    @Override
    public void dispatch(Intent intent, final BeaconCallback callback) {
        // Other actions return before a context is created, so there is nothing to expire.
        if (!"com.calravik.internal.get_contextual_page".equals(intent.getAction())) {
            return;
        }

        // This context is released in sendCachedPage, either directly below or through
        // ContextualPageCallback after the match.
        Optional<PlotContext> context = ((TriggerContextStore) contextTracker).createContext(TriggerSource.TRIGGER_FOREGROUND, StatusStore.class);

        PlotUtil.logDebug(this.context, context, "BasicContextualPageService", "Requesting contextualPage");

        // getStringExtra returns null when the extra is missing, and that null is echoed back in
        // the response broadcast.
        String requestId = intent.getStringExtra("requestId");

        Optional<ContextualPage> page = ((ContextualPageRepository) pageCache).getLatestPage();

        // A cached page is served directly while it is younger than the cache duration
        if (page.isPresent()) {
            final ContextualPage contextualPage = page.get();
            // The current time comes from new Date(); clock is only checked here, and a null clock
            // throws NullPointerException.
            if (clock == null) throw null;
            long unixNow = new Date().getTime();
            // Math.abs makes a cachedAt in the future count by its distance too. Example: with
            // cacheDuration 300000, a page cached 120000 ms ago has age 120000 and is served from
            // cache.
            long age = Math.abs(contextualPage.cachedAt.getTime() - unixNow);

            // The comparison is strict, so a page whose age equals cacheDuration is treated as
            // stale.
            if (age < cacheDuration) {
                PlotUtil.logDebug(this.context, context, "BasicContextualPageService", "Using cached Contextual Page");
                sendCachedPage(page, requestId, context);
                return;
            }
        }

        PlotUtil.logDebug(this.context, context, "BasicContextualPageService", "Contextual page not cached");

        if(geofenceService.isPresent())
        {
            GeofenceMatchService service = geofenceService.get();
            // The match trace is started and marked with the FOREGROUND trigger before the match
            // is scheduled, so this request's match is traced.
            service.metrics.startMatchTrace();
            service.metrics.setTrigger(GeofenceTrace.TraceTrigger.FOREGROUND);
            // The ContextualPageCallback carries this store, the requestId and the context, so the
            // response and the context release happen after the match.
            service.scheduleMatch(false, false, false, TriggerSource.TRIGGER_FOREGROUND, callback, new Present(new ContextualPageCallback(this, requestId, context)), context);
        }
        else
        {
            // No response broadcast is sent in this branch; the context is still expired so it is
            // not left open.
            PlotUtil.logError(this.context, "BasicContextualPageService", "Geofence Service unavailable");
            ((TriggerContextStore) this.contextTracker).expireContexts(context);
        }
    }

    /**
     * Final step for each request that gets a response: it broadcasts, logs "contextualpage_sent"
     * only when a page exists, and always expires the context last.
     */
    public final void sendCachedPage(Optional<ContextualPage> page, String requestId, Optional<PlotContext> context) {
        PlotUtil.logDebug(this.context, context, "BasicContextualPageService", "Contextual page %s", page.isAbsent() ? "Not found" : "found");

        if (page.isPresent()) {
            // The broadcast goes out before the analytics work, so the requester has its answer
            // even if logging then throws.
            sendPageBroadcast(page.get().data, requestId);

            ContextualPage contextualPage = page.get();
            Map<String, String> logMsg = new HashMap<String, String>(4);
            logMsg.put("data", contextualPage.data);
            logMsg.put("trigger", contextualPage.regionType.label);
            logMsg.put("notification_id", contextualPage.notificationId);

            ((SqlEventStore) this.analytics).addPayload(logMsg, contextualPage.payload);

            if (clock == null) throw null;

            ((SqlEventStore) this.analytics).logEventWithContext("contextualpage_sent", new Date(), logMsg, context);
        } else {
            // An absent page still produces a response, with an empty value and the same
            // requestId.
            sendPageBroadcast("", requestId);
        }

        ((TriggerContextStore) this.contextTracker).expireContexts(context);
    }

    public final void sendPageBroadcast(String data, String requestId) {
        Intent response = new Intent("com.calravik.internal.get_contextual_page_response");
        // setPackage keeps the response within this app's own package.
        response.setPackage(this.context.getPackageName());
        response.putExtra("value", data);
        response.putExtra("requestId", requestId);

        context.sendBroadcast(response);
    }

    /**
     * Stores the page of a contextual-page region; the trigger is logged in either
     * case.
     */
    public void storePage(Region region, Optional<PlotContext> context) {
        // As in dispatch, clock is only null-checked and the timestamp comes from new Date().
        ContextualPageStore repository = this.pageCache;
        if(this.clock == null)
        {
            throw null;
        }
        else
        {
            Date time = new Date();
            ContextualPageRepository repo = (ContextualPageRepository) repository;
            if(repo == null)
            {
                throw null;
            }
            // Only regions flagged contextualPage are stored; every region, flagged or not,
            // reaches the logging below.
            if(region.contextualPage)
            {
                // The delete runs before the insert, so after a store the table holds just this
                // one row.
                repo.database.getDatabase().execSQL("DELETE FROM contextual_page");
                SQLiteStatement queryStmt = repo.database.getDatabase().compileStatement("INSERT INTO contextual_page(data, region_type, timestamp, notification_id, match_payload) VALUES (?, ?, ?, ?, ?)");
                // The statement is closed whether or not the insert succeeds.
                try {
                    queryStmt.bindString(1, region.data);
                    queryStmt.bindString(2, region.regionType().label);
                    queryStmt.bindLong(3, time.getTime());
                    queryStmt.bindString(4, region.getId());
                    try {
                        // A JSONException from serializing customRegionFields is rethrown
                        // unchecked; the finally still closes the statement, and the
                        // "contextualpage_triggered" event is not logged.
                        queryStmt.bindString(5, TableStore.toJson(region.customRegionFields));
                    } catch (JSONException e) {
                        throw new RuntimeException("Marshalling error", e);
                    }
                    queryStmt.execute();
                } finally {
                    queryStmt.close();
                }
            }

            // These keys match the ones sendCachedPage logs, taken from the region instead of the
            // stored page.
            Map<String, String> logMsg = new HashMap<String, String>(4);
            logMsg.put("data", region.data);
            logMsg.put("trigger", region.regionType().label);
            logMsg.put("notification_id", region.getId());

            Map<String, String> payload = region.customRegionFields;
            SqlEventStore sqlEventService = (SqlEventStore) this.analytics;
            sqlEventService.addPayload(logMsg, payload);

            if(this.clock == null)
            {
                throw null;
            }
            else
            {
                ((SqlEventStore) this.analytics).logEventWithContext("contextualpage_triggered", new Date(), logMsg, context);
            }
        }
    }

    /**
     * Clears the stored page only if its regionType equals the given one. The DELETE removes all
     * rows, and with no stored page nothing happens.
     */
    public void removePageForTrigger(RegionType specificRegion) {
        ContextualPageRepository repository = (ContextualPageRepository) this.pageCache;
        Optional<ContextualPage> storedPage = repository.getLatestPage();

        if (storedPage.isPresent() && storedPage.get().regionType.equals(specificRegion)) {
            repository.database.getDatabase().execSQL("DELETE FROM contextual_page");
        }
    }
}
