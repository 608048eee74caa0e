/*
 * Adapts a result callback to a plain Runnable that hands the stored future to the callback when
 * run, so it can serve as a future completion listener.
 */
package app.hms.beacon;

import app.util.ResultCallback;

import com.google.common.util.concurrent.ListenableFuture;

class CompletionRunnable implements Runnable {

    private final ResultCallback callback;
    private final ListenableFuture callableFuture;

    CompletionRunnable(ResultCallback callback,
                       ListenableFuture future) {
        this.callback=callback;
        this.callableFuture=future;
    }

    @Override
    public void run() {
        this.callback.onResult(this.callableFuture);
    }
}
