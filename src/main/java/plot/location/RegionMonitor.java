package plot.location;

import plot.core.BeaconCallback;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.util.Optional;

import java.util.List;

/**
 * Monitors the regions to include and exclude around a location and passes region triggers to its
 * listener.
 */
public interface RegionMonitor {

    void setListener(final LocationEvent listener);

    /**
     * The location and both region lists arrive as Optionals, so absence is explicit rather than
     * null. The BeaconCallback keeps the SDK's work alive while this runs.
     */
    void onLocationsReady(final Optional<GeoPoint> location,
                          final Optional<List<Region>> includedRegions,
                          final Optional<List<Region>> excludedRegions,
                          final BeaconCallback databaseStatusResult);

    void onFailure(final BeaconCallback request);
}
