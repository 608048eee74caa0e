/*
 * Wraps a result callback so each result is passed unchanged to the delegate, after which the
 * clear-account analytics beacon is ended.
 */
package app.datasync;

import plot.core.BeaconCallback;
import app.plot.model.PlotContext;
import app.util.Optional;

public class LoggingClearListener implements CallbackContract.ResultCallback {

    public final CallbackContract.ResultCallback delegate;
    public final BeaconCallback analytics;

    public LoggingClearListener(final CallbackContract.ResultCallback delegate, final BeaconCallback analytics) {
        this.delegate = delegate;
        this.analytics = analytics;
    }

    @Override
    public void onResult(final boolean success, final Optional<PlotContext> logContext) {
        // The delegate runs first, so if it throws, the beacon is never ended.
        delegate.onResult(success, logContext);
        analytics.end("BasicNotificationService_clearAccount");
    }
}
