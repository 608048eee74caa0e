/*
 * Adapts the result of an asynchronous broadcast capture to a RequestContextualPageCallback. A
 * non-empty String is passed on as the page response; every other result is reported as not found.
 */
package app.plot.integration;

import com.calravik.retail.android.AsynchronousBroadcastCaptureReceiver;
import com.calravik.retail.android.RequestContextualPageCallback;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;

public class ContextualPageCallbackAdapter implements AsynchronousBroadcastCaptureReceiver.AsynchronousBroadcastCaptureReceiverCallback {

    public final RequestContextualPageCallback callback;

    public ContextualPageCallbackAdapter(RequestContextualPageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void handle(Object obj) {
        // A null result, a non-String object and the empty string all leave result absent. Each of
        // them reaches handleContextualPageNotFound.
        Optional<String> result = Absent.INSTANCE;
        if (obj instanceof String) {
            String resultString = String.valueOf(obj);
            if (!resultString.equals("")) {
                result = new Present<>(resultString);
            }
        }

        if (result.isAbsent()) {
            callback.handleContextualPageNotFound();
        } else {
            callback.handleContextualPageResponse(result.get());
        }
    }
}
