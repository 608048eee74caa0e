package app.geofence.monitor;

import app.common.Optional;
import plot.core.BeaconCallback;
import plot.location.LocationMarker;
import app.model.TriggerContext;

/**
 * Entry points for intent-driven and background triggers, plus cancellation of a location marker.
 */
public interface TriggerHandler {

    void handleIntent(BeaconCallback beaconCallback, Optional<TriggerContext> triggerContext);

    void handleBackground(BeaconCallback beaconCallback, Optional<TriggerContext> triggerContext);

    void handleCancel(LocationMarker marker);
}
