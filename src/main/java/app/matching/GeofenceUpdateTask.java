/*
 * Handles the result of a geofence data update: it sets the location source's enabled flag from
 * the outcome, runs a match pass, and records the status. Only a successful update goes on to
 * register SLC and start beacon monitoring. As in GeofenceMatchTask, the run is finished and the
 * trace ended and context expired in finally.
 */
package app.matching;

import plot.core.BeaconCallback;
import app.datasync.CallbackContract;
import app.datasync.TriggerContextStore;
import app.plot.model.PlotContext;
import app.util.Optional;

import app.util.PlotUtil;

public class GeofenceUpdateTask implements CallbackContract.ResultCallback {

    public final Optional traceContext;

    public final BeaconCallback callback;

    public final Listener listener;

    public final GeofenceMatchService service;

    public GeofenceUpdateTask(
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
                // The location source is enabled only when the update failed, and this happens
                // before matching.
                this.service.locationSource.setEnabled(!ok);

                // The match pass runs whether or not the update succeeded.
                GeofenceMatchService.runMatchPass(this.service, this.traceContext, this.callback, context);

                // If the pass throws, the status assignment and registrations below are skipped;
                // only the catch runs.
                if (ok) {
                    this.service.status.status = "OK";

                    this.service.registerSlcIfEnabled(this.callback, context);

                    this.service.beaconService.monitorBeacons(this.callback, context);
                } else {
                    this.service.status.status = "DATA_UPDATE_FAILED";
                }
            } catch (Exception e) {
                PlotUtil.logError(this.service.context, "GeofenceMatchService",
                    "Error during update and checking for matches", e);
            }

            // Reached even after a logged exception, so the listener is always notified unless
            // finishMatchRun itself throws.
            this.service.finishMatchRun(true, this.listener,
                this.callback);
        } finally {
            this.callback.end("GeofenceMatchService_performDataUpdate");
            ((TriggerContextStore) this.service.contextStore).expireContexts(context);
        }
    }
}
