/*
 * Receives the location for an external region check, refreshes region matches when a location is
 * known, and then runs the external trigger match. With no location, the match still runs if the
 * monitor reports a fresh enough earlier check; otherwise it only logs. Context expiry and the
 * callback's end marker sit in a finally block.
 */
package app.matching;

import plot.core.BeaconCallback;
import app.datasync.TriggerContextStore;
import plot.location.LocationResultListener;
import app.plot.model.ExternalRegionRequest;
import app.plot.model.GeoPoint;
import app.util.Optional;

import app.util.PlotUtil;

public class ExternalRegionCallback implements LocationResultListener {
    public final ExternalRegionRequest request;

    public final ExternalRegionTrigger monitor;
    public final BeaconCallback callback;
    public final Optional task;

    public ExternalRegionCallback(ExternalRegionTrigger monitor, ExternalRegionRequest request, BeaconCallback callback, Optional task) {
        this.monitor = monitor;
        this.request = request;
        this.callback = callback;
        this.task = task;
    }

    @Override
    public void onLocation(Optional<GeoPoint> location) {
        try {
            if (location.isPresent()) {
                // Region matches are refreshed from the new location before matching, so the match
                // uses regions for the current position.
                ExternalRegionTrigger.refreshRegionMatches(this.monitor, location.get());
                this.monitor.matchExternalTrigger(this.request, this.callback, this.task);
            } else if (this.monitor.isCheckFresh(false)) {
                this.monitor.matchExternalTrigger(this.request, this.callback, this.task);
            } else {
                PlotUtil.logDebug(this.monitor.context, this.task, "ExternalRegion", "Failed to check for external region trigger: current location unknown");
            }
        } finally {
            ((TriggerContextStore) this.monitor.tracker).expireContexts(this.task);
            this.callback.end("ExternalRegion");
        }

    }
}
