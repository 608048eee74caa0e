package plot.location;

import plot.core.BeaconCallback;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.util.Optional;

import java.util.List;

/**
 * Receives location results together with the regions to include and exclude.
 */
public interface RegionMonitor {

    void onResult(final LocationEvent event);

    void onLocationsReady(final Optional<GeoPoint> location,
                          final Optional<List<Region>> includedRegions,
                          final Optional<List<Region>> excludedRegions,
                          final BeaconCallback databaseStatusResult);

    void onFailure(final BeaconCallback request);
}
