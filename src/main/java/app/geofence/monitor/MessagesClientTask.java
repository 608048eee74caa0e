/*
 * Function that wraps the messages client it is given in an already completed task whose result is
 * that client.
 */
package app.geofence.monitor;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.tasks.Tasks;

import app.util.ResultFunction;

public class MessagesClientTask implements ResultFunction {
    @Override public Object apply(Object param) {
        MessagesClient client = (MessagesClient) param;
        return Tasks.forResult(client);
    }
}
