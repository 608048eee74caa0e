/*
 * Declares the location parts that a provider supplies: region monitor, transition and trigger
 * handlers, observers, sources, push handler and requester. Priority, registry and push handler
 * may be absent, and some parts are built against a DatabaseHelper.
 */
package plot.location;

import plot.core.ReceiverRegistry;
import app.database.DatabaseHelper;
import app.geofence.monitor.TransitionHandler;
import app.util.Optional;

import java.util.Collection;

public interface LocationComponents {

    RegionMonitor createCallback(final DatabaseHelper db);

    TransitionHandler getTransitionHandler();

    SlcTrigger getTriggerHandler(final DatabaseHelper db);

    Optional<Integer> getPriority();

    Optional<TriggerRegistry> getRegistry();

    Collection<ReceiverRegistry> getObservers(final DatabaseHelper db);

    LocationSource getSource();

    LocationStateSource getStateSource();

    Optional<PushHandler> getPushHandler();

    LocationRequester getRequester();
}
