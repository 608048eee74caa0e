/*
 * Runs a geofence match pass when a CallbackContract result arrives, then lets the service finish
 * the run and notify the listener. It carries two contexts: the trace context captured at
 * construction and the one delivered with the result. Ending the "performDataUpdate" trace and
 * expiring the delivered context happen in a finally block, so they run even when finishing fails.
 */
package app.matching;

import plot.core.BeaconCallback;
import app.datasync.CallbackContract;
import app.datasync.TriggerContextStore;
import app.plot.model.PlotContext;
import app.util.Optional;

import app.util.PlotUtil;

public class GeofenceMatchTask implements CallbackContract.ResultCallback {

    public final Optional traceContext;

    public final BeaconCallback callback;

    public final Listener listener;

    public final GeofenceMatchService service;

    public GeofenceMatchTask(
        GeofenceMatchService geofenceMatchService, Optional traceContext, BeaconCallback beaconCallback,
        Listener listener) {
        this.service = geofenceMatchService;
        this.traceContext = traceContext;
        this.callback = beaconCallback;
        this.listener = listener;
    }

    @Override
    public void onResult(boolean ok, Optional<PlotContext> context) {
        try {
            try {
                // Any exception from the pass is logged and swallowed, so finishMatchRun still
                // runs afterwards.
                GeofenceMatchService.runMatchPass(this.service, this.traceContext, this.callback, context);
            } catch (Exception e) {
                PlotUtil.logError(this.service.context, "GeofenceMatchService",
                    "Error during checking for matches", e);
            }
            this.service.finishMatchRun(true, this.listener
                , this.callback);
        } finally {
            // Ends the same trace name that GeofenceUpdateTask ends, so either task closes the
            // data-update span.
            this.callback.end("GeofenceMatchService_performDataUpdate");
            ((TriggerContextStore) this.service.contextStore).expireContexts(context);
        }
    }
}
