package app.matching;

import plot.core.BeaconCallback;

/**
 * Notified when a match run finishes. Use NO_OP when nothing needs to react.
 */
public interface Listener {

    Listener NO_OP = new Listener() {
        @Override
        public void onComplete(BeaconCallback callback) {
        }
    };

    void onComplete(BeaconCallback callback);
}
