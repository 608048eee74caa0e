package app.matching;

import plot.core.BeaconCallback;
import app.datasync.TriggerContextStore;
import app.datasync.Marker;
import plot.location.LocationResultListener;
import app.plot.model.ExternalRegionRequest;
import app.plot.model.GeoPoint;
import app.util.Optional;
import app.util.EventTracker;

import com.google.android.gms.internal.measurement.zzgp;

/**
 * Location listener for one external-region request. It always expires the task context and ends
 * the "ExternalRegion" tracking, even when matching throws.
 */
public class ExternalRegionCallback implements LocationResultListener {
    public final ExternalRegionRequest region;

    public final ExternalRegionTrigger monitor;
    public final BeaconCallback callback;
    public final Optional task;

    public ExternalRegionCallback(ExternalRegionTrigger monitor, ExternalRegionRequest region, BeaconCallback callback, Optional task) {
        this.monitor = monitor;
        this.region = region;
        this.callback = callback;
        this.task = task;
    }

    @Override
    public void onLocation(Optional<GeoPoint> location) {
        try {
            if (location.isPresent()) {
                // With a fresh location, region matches are refreshed before the trigger is
                // checked, so the match sees current regions.
                ExternalRegionTrigger.refreshRegionMatches(this.monitor, (GeoPoint) location.get());
                this.monitor.matchExternalTrigger(this.region, this.callback, this.task);
            } else if (this.monitor.isCheckFresh(false)) {
                this.monitor.matchExternalTrigger(this.region, this.callback, this.task);
            } else {
                zzgp.a(this.monitor.context, this.task, "ExternalRegion", "Failed to check for external region trigger: current location unknown", new Object[0]);
            }
        } finally {
            Marker metrics = this.monitor.tracker;
            ((TriggerContextStore) metrics).expireContexts(this.task);
            ((EventTracker.EventLogger) this.callback).end("ExternalRegion");
        }

    }
}
