/*
 * Hands the ListenableFuture itself, not its value, to a ResultCallback when run, so the callback
 * must read the outcome.
 */
package app.geofence.monitor;

import com.google.common.util.concurrent.ListenableFuture;
import app.util.ResultCallback;

public class CallbackRunnable implements Runnable {
    public final ResultCallback listener;
    public final ListenableFuture result;
    public CallbackRunnable(ResultCallback listener, ListenableFuture result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void run() {
        listener.onResult(result);
    }
}
