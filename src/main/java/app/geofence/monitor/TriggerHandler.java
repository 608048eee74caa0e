package app.geofence.monitor;

import app.util.Optional;
import plot.core.BeaconCallback;
import plot.location.LocationMarker;
import app.plot.model.PlotContext;

/**
 * Entry points for intent-driven and background triggers, plus cancellation of a location marker.
 */
public interface TriggerHandler {

    void handleIntent(BeaconCallback beaconCallback, Optional<PlotContext> triggerContext);

    void handleBackground(BeaconCallback beaconCallback, Optional<PlotContext> triggerContext);

    void handleCancel(LocationMarker marker);
}
