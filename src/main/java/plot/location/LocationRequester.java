/*
 * Single-method contract for requesting one location. The result is delivered to the given
 * listener, either synchronously or later.
 */
package plot.location;

import app.plot.model.PlotContext;
import app.util.Optional;

public interface LocationRequester {
    void requestLocation(final LocationResultListener listener, final Optional<PlotContext> context);
}
