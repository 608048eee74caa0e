/*
 * Serves as the delayed report for HmsBeaconMonitor. It hands the collected found and lost beacons
 * to the BeaconService and empties both sets. Whatever happens, it ends and clears the monitor's
 * active callback so the next dispatch can schedule a new report.
 */
package app.hms.beacon;

import app.datasync.QueuedTask;
import app.matching.BeaconService;

import app.util.PlotUtil;

import java.util.ArrayList;
import java.util.Collection;

public class BeaconCallbackTask implements QueuedTask {

    public final HmsBeaconMonitor owner;

    public BeaconCallbackTask(HmsBeaconMonitor monitor) {
        this.owner = monitor;
    }

    @Override
    public void execute() {
        try {
            PlotUtil.checkNotNull((Collection) this.owner.pendingAdded);
            // Beacons found again are not reported as lost.
            this.owner.pendingRemoved.removeAll(this.owner.pendingAdded);
            PlotUtil.checkNotNull((Collection) this.owner.pendingRemoved);
            ((BeaconService) this.owner.callbackSink).handleBeaconTriggers(new ArrayList(this.owner.pendingAdded), new ArrayList(this.owner.pendingRemoved), this.owner.activeCallback);
            this.owner.pendingAdded.clear();
            this.owner.pendingRemoved.clear();
        } finally {
            this.owner.activeCallback.end("HmsBeaconMonitoring_callCallback");
            this.owner.activeCallback = null;
        }
    }
}
