/*
 * Queued task that runs doMatchDelayed with the arguments captured at construction. It then ends
 * the GeofenceMatchService logger section and expires the trace context.
 */
package app.matching;

import plot.core.BeaconCallback;
import app.datasync.TriggerContextStore;
import app.datasync.QueuedTask;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.util.Optional;

public class MatchRunnable implements QueuedTask {
    public final GeofenceMatchService service;
    public final boolean skipTimestampCheck;
    public final boolean ignoreRecentLocations;
    public final TriggerSource type;
    public final BeaconCallback logger;
    public final Listener listener;
    public final Optional<PlotContext> traceContext;

    public MatchRunnable(GeofenceMatchService service, boolean skipTimestampCheck,
            boolean ignoreRecentLocations, TriggerSource type, BeaconCallback logger,
            Listener listener, Optional<PlotContext> traceContext) {
        super();
        this.service = service;
        this.skipTimestampCheck = skipTimestampCheck;
        this.ignoreRecentLocations = ignoreRecentLocations;
        this.type = type;
        this.logger = logger;
        this.listener = listener;
        this.traceContext = traceContext;
    }

    @Override
    public void execute() {
        // The finally block performs both cleanup steps even if doMatchDelayed throws. The
        // matchRunning flag is left for finishMatchRun.
        try {
            service.doMatchDelayed(skipTimestampCheck, ignoreRecentLocations, type, logger,
                    listener, traceContext);
        } finally {
            logger.end("GeofenceMatchService");
            ((TriggerContextStore) service.contextStore).expireContexts(traceContext);
        }
    }
}
