package plot.location;

import com.geo.sdk.client.core.model.TriggerContext;
import com.geo.sdk.client.core.util.Optional;

/**
 * Delivers one location result to the listener, possibly asynchronously.
 */
public interface LocationRequester {
    void requestLocation(final LocationListener2 listener, final Optional<TriggerContext> stateManager);
}
