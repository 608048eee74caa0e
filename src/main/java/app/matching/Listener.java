package app.matching;

import plot.core.BeaconCallback;

/**
 * Notified when a match run finishes. Use NONE when nothing needs to react.
 */
public interface Listener {

    Listener NONE = new Listener() {
        @Override
        public void onFinished(BeaconCallback callback) {
        }
    };

    void onFinished(BeaconCallback callback);
}
