package location.fallback;

import app.geofence.monitor.TransitionHandler;
import app.plot.model.PlotContext;
import plot.core.BeaconCallback;
import plot.location.LocationMarker;
import app.util.Optional;

/**
 * A TransitionHandler that ignores every call, used where no activity transitions are recognised.
 */
public class NoOpTransitionHandler implements TransitionHandler {

    /**
     * This never calls begin or end on the logger, so nothing is held open through it.
     */
    @Override
    public void updateRegistration(BeaconCallback logger, Optional<PlotContext> plotContext) {
        // no-op
    }

    /**
     * The listener is dropped, so it is never called.
     */
    @Override
    public void setListener(LocationMarker listener) {
        // no-op
    }

    @Override
    public void unregister(BeaconCallback logger, Optional<PlotContext> plotContext) {
        // no-op
    }
}
