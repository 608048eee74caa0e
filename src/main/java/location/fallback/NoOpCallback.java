package location.fallback;

import app.geofence.monitor.TriggerHandler;
import app.plot.model.PlotContext;
import plot.core.BeaconCallback;
import plot.location.LocationMarker;
import app.util.Optional;

/**
 * A TriggerHandler that ignores every event, used where no trigger handling is wanted.
 */
public class NoOpCallback implements TriggerHandler {

    @Override
    public void handleIntent(BeaconCallback geofenceResult, Optional<PlotContext> plotContext) {
        // no-op
    }

    @Override
    public void handleCancel(LocationMarker geofenceMonitoringService) {
        // no-op
    }

    @Override
    public void handleBackground(BeaconCallback start, Optional<PlotContext> plotContext) {
        // no-op
    }
}
