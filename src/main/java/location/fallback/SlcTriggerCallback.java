package location.fallback;

import app.plot.model.GeoPoint;
import plot.core.BeaconCallback;
import plot.location.LocationResultListener;
import app.util.Optional;

/**
 * Used only to close the FallbackSlcTrigger event that FallbackScheduler opened.
 */
public class SlcTriggerCallback implements LocationResultListener {

    public final BeaconCallback logger;

    public SlcTriggerCallback(BeaconCallback logger) {
        this.logger = logger;
    }

    @Override
    public void onLocation(Optional<GeoPoint> geoPoint) {
        // The finally block ends the event even if reading the result throws.
        try {
            // The location itself is not used; only the trigger event is closed.
            geoPoint.isAbsent();
        } finally {
            logger.end("FallbackSlcTrigger");
        }
    }
}
