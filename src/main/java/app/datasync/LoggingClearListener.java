package app.datasync;

import plot.core.BeaconCallback;
import app.plot.model.PlotContext;
import app.util.Optional;

public class LoggingClearListener implements Listeners.ClearListener {

    public final Listeners.ClearListener delegate;
    public final BeaconCallback analytics;

    public LoggingClearListener(final Listeners.ClearListener delegate, final BeaconCallback analytics) {
        this.delegate = delegate;
        this.analytics = analytics;
    }

    @Override
    public void clearAccount(final boolean b, final Optional<PlotContext> outcome) {
        // The wrapped listener hears the result before the analytics event is tracked, so an
        // exception from it skips tracking.
        delegate.clearAccount(b, outcome);
        // Tracked once per call whatever the success flag, so it counts attempts rather than
        // successes.
        analytics.end("BasicNotificationService_clearAccount");
    }
}
