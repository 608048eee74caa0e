/*
 * Callback for a task whose result is a MessagesClient. When the task succeeded with a non-null
 * client, that client decodes the stored intent and delivers its messages to the listener.
 * Otherwise it logs an error, but only if the task carries an exception.
 */
package app.geofence.monitor;

import android.content.Intent;

import app.util.PlotUtil;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.tasks.Task;

import app.util.ResultCallback;

public class MessageSubscribeListener implements ResultCallback {
    public final Intent intent;
    public final MessageListener listener;
    public final BeaconMonitoringService.BeaconClient owner;

    public MessageSubscribeListener(BeaconMonitoringService.BeaconClient owner,
                                    Intent intent, MessageListener listener) {
        this.intent = intent;
        this.listener = listener;
        this.owner = owner;
    }

    @Override public void onResult(Object param) {
        Task task = (Task) param;
        // A successful task with a null result, and a failed task with no exception, both end here
        // with no effect.
        if (task.isSuccessful() && task.getResult() != null) {
            MessagesClient messagesClient = (MessagesClient) task.getResult();
            // Let the client handle the intent.
            messagesClient.handleIntent(intent, listener);
        } else {
            if (task.getException() != null) {
                // The exception itself is not logged, only a fixed message.
                PlotUtil.logError(owner.service.context, "BeaconMonitoringService",
                        "Failed to handle intent");
            }
        }
    }
}
