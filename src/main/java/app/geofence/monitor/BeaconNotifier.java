/*
 * Queued task that flushes the beacon sightings collected by BeaconMonitoringService to its
 * listener and releases the pending callback, so a later broadcast can schedule the next flush.
 */
package app.geofence.monitor;

import app.util.PlotUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import plot.core.BeaconCallback;
import app.datasync.QueuedTask;
import app.matching.BeaconService;
import app.plot.model.BeaconTrigger;

public class BeaconNotifier implements QueuedTask {
    public final BeaconMonitoringService service;

    public BeaconNotifier(BeaconMonitoringService service) {
        this.service = service;
    }

    @Override
    public void execute() {
        try {
            PlotUtil.checkNotNull((Collection) service.enteredBeacons);
            // A beacon both found and lost in one interval is kept only as entered.
            service.exitedBeacons.removeAll(service.enteredBeacons);
            PlotUtil.checkNotNull((Collection) service.exitedBeacons);

            TriggerMarker listener = service.listener;
            List<BeaconTrigger> entered = new ArrayList<>(service.enteredBeacons);
            List<BeaconTrigger> exited = new ArrayList<>(service.exitedBeacons);
            BeaconCallback callback = service.pendingCallback;

            ((BeaconService) listener).handleBeaconTriggers(entered, exited, callback);
            service.enteredBeacons.clear();
            service.exitedBeacons.clear();
        } finally {
            // Runs even if the handler throws, so the next dispatch can schedule a flush; in that
            // case the sets are not cleared and carry over.
            service.pendingCallback.end("BeaconMonitoringService_callCallback");
            service.pendingCallback = null;
        }
    }
}
