package app.beacon;

import app.plot.model.PlotContext;
import app.util.Optional;
import plot.core.BeaconCallback;

import java.util.Collection;

/**
 * Told by the settings service when the SDK is enabled, stopped, reset (new token), refreshed
 * (foreground) or when a property changed. The geofence, beacon and external-region services
 * implement it; the composite passes each call to all of them in order.
 */
public interface BeaconListener {

    void startBeacons(BeaconCallback callback, Optional<PlotContext> context);

    void resetBeacons(BeaconCallback callback, Optional<PlotContext> context);

    void refreshBeacons(BeaconCallback callback, Optional<PlotContext> context);

    /**
     * Stop and invalidate take no context, unlike start, reset and refresh.
     */
    void stopBeacons(BeaconCallback callback);

    void invalidateBeacons(BeaconCallback callback);

    final class Composite implements BeaconListener {

        /**
         * Held as given, not copied; each call goes to the listeners in this collection's
         * iteration order.
         */
        public final Collection<? extends BeaconListener> listeners;

        public Composite(Collection<? extends BeaconListener> listeners) {
            this.listeners = listeners;
        }

        @Override
        public void startBeacons(BeaconCallback callback, Optional<PlotContext> context) {
            // No exception is caught here, so one listener that throws stops the call reaching the
            // listeners after it.
            for (BeaconListener listener : listeners) {
                listener.startBeacons(callback, context);
            }
        }

        @Override
        public void resetBeacons(BeaconCallback callback, Optional<PlotContext> context) {
            for (BeaconListener listener : listeners) {
                listener.resetBeacons(callback, context);
            }
        }

        @Override
        public void refreshBeacons(BeaconCallback callback, Optional<PlotContext> context) {
            for (BeaconListener listener : listeners) {
                listener.refreshBeacons(callback, context);
            }
        }

        @Override
        public void stopBeacons(BeaconCallback callback) {
            for (BeaconListener listener : listeners) {
                listener.stopBeacons(callback);
            }
        }

        @Override
        public void invalidateBeacons(BeaconCallback callback) {
            for (BeaconListener listener : listeners) {
                listener.invalidateBeacons(callback);
            }
        }
    }
}
