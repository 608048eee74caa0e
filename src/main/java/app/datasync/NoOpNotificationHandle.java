/*
 * Callback whose onComplete does nothing, for callers that need a Callbacks.Callback but have no
 * completion work.
 */
package app.datasync;

public class NoOpNotificationHandle implements Callbacks.Callback {
    @Override
    public void onComplete() {
    }
}
