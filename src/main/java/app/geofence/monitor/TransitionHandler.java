package app.geofence.monitor;

import app.util.Optional;
import plot.core.BeaconCallback;
import plot.location.LocationMarker;
import app.plot.model.PlotContext;

/**
 * Registers for activity transition updates while transition recognition is on, removes the
 * registration, and takes the listener that transitions are passed to.
 */
public interface TransitionHandler {

    /**
     * The trigger context may be absent. ActivityDetectionService passes it to its debug log
     * calls.
     */
    void updateRegistration(BeaconCallback beaconCallback, Optional<PlotContext> triggerContext);

    void unregister(BeaconCallback beaconCallback, Optional<PlotContext> triggerContext);

    /**
     * Transitions reach this listener only after it has been set.
     */
    void setListener(LocationMarker marker);
}
