/*
 * Trigger source contract: handle a request, request updates for a collection of UUIDs with an
 * optional context, and take one listener.
 */
package plot.location;

import plot.core.BeaconCallback;
import app.geofence.monitor.TriggerMarker;
import app.plot.model.PlotContext;
import app.util.Optional;

import java.util.Collection;
import java.util.UUID;

public interface TriggerRegistry {

    void handleRequest(BeaconCallback result);

    void requestUpdates(Collection<UUID> ids, BeaconCallback result, Optional<PlotContext> context);

    void setListener(TriggerMarker listener);
}
