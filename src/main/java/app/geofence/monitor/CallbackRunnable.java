package app.geofence.monitor;

import com.common.tasks.api.result.AsyncResult;
import app.util.ResultCallback;

/**
 * Delivers a stored result to a listener when run, letting a result reach its listener on whatever
 * executor runs this.
 */
public class CallbackRunnable implements Runnable {
    public final ResultCallback listener;
    public final AsyncResult result;
    public CallbackRunnable(ResultCallback listener, AsyncResult result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void run() {
        listener.onResult(result);
    }
}
