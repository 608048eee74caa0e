/*
 * Listener run when a geofence match finishes for a contextual-page request. It reads the latest
 * stored page and hands it to StatusStore.sendCachedPage with the request id and the saved
 * context.
 */
package app.datasync;

import app.database.ContextualPageRepository;
import app.matching.Listener;
import app.plot.model.ContextualPage;
import app.util.Optional;
import plot.core.BeaconCallback;

public class ContextualPageCallback implements Listener {
    public final StatusStore parent;
    public final String requestId;
    public final Optional callback;

    public ContextualPageCallback(StatusStore parent, String requestId, Optional callback) {
        this.parent = parent;
        this.requestId = requestId;
        this.callback = callback;
    }

    @Override
    public void onFinished(BeaconCallback beaconCallback) {
        // The page is read after the match has finished rather than captured before it; the
        // beaconCallback argument is not used.
        Optional<ContextualPage> page = ((ContextualPageRepository)this.parent.pageCache).getLatestPage();
        // The field named callback holds the context that StatusStore.dispatch created, and
        // sendCachedPage expires it.
        this.parent.sendCachedPage(page, requestId, callback);
    }
}
