/*
 * A callback pair that reports location availability, each call carrying a BeaconCallback and an
 * optional trigger context. CompositeObserver forwards each call to every observer in its
 * collection, in iteration order.
 */
package plot.location;

import plot.core.BeaconCallback;
import app.plot.model.PlotContext;
import app.util.Optional;

import java.util.Collection;

public interface LocationObserver {

    void onAvailable(BeaconCallback result, Optional<PlotContext> context);

    void onUnavailable(BeaconCallback result, Optional<PlotContext> context);

    /**
     * Groups multiple callbacks.
     */
    final class CompositeObserver implements LocationObserver {

        /**
         * The collection is stored by reference, so later changes to it affect which observers are
         * called.
         */
        public final Collection<LocationObserver> observers;

        public CompositeObserver(final Collection<LocationObserver> observers) {
            this.observers = observers;
        }

        @Override
        public void onAvailable(final BeaconCallback result, final Optional<PlotContext> context) {

            // An exception from one observer ends the loop, and observers after it miss that call.
            for (final LocationObserver callback : observers) {
                callback.onAvailable(result, context);
            }
        }

        @Override
        public void onUnavailable(final BeaconCallback result, final Optional<PlotContext> context) {

            for (final LocationObserver callback : observers) {
                callback.onUnavailable(result, context);
            }
        }
    }
}
