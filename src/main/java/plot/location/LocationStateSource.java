package plot.location;

import app.util.ResultCallback;

/**
 * Source of changes to the device's location permission mode.
 */
public interface LocationStateSource {

    /**
     * Registers a callback for {@link LocationMode}.
     */
    void registerStateListener(final ResultCallback<LocationMode> listener);
}
