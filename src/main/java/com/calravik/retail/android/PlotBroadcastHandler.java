package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.datasync.QueuedTask;
import app.datasync.TaskExecutor;
import app.plot.integration.AbstractPlotBase;
import app.plot.integration.BroadcastHandlerEntryPoint;
import app.plot.integration.PlotSingleton;
import app.plot.integration.ServiceRegistry;
import app.util.EventTracker;

/**
 * The receiver every internal intent and PendingIntent of the SDK targets. It makes sure the
 * services are built, then runs the handler registered for the intent's action on the SDK's task
 * thread while a tracker handle keeps the device awake; the handle ends when the handler returns.
 */
public class PlotBroadcastHandler extends BroadcastReceiver {

    public static final String TAG = "PlotBroadcastHandler";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Built first because the handler needs base, and this intent may arrive before anything
        // else has built the services.
        AbstractPlotBase base = ServiceRegistry.ensureSecondary(context);
        // Names the tracker handle after the action, e.g.
        // "PlotBroadcastHandler:com.calravik.work-initialize".
        String key = TAG + ":" + intent.getAction();
        EventTracker.EventLogger handle = PlotSingleton.getInstance(context).newLogger(key);
        // Not a real broadcast when onReceive is called directly: then there is nothing to hold.
        final PendingResult pendingResult = goAsync();
        // Both tasks go to this one executor, which keeps them in order; the cast fails if the
        // task runner is another kind.
        TaskExecutor executor = (TaskExecutor) ServiceRegistry.instance.taskRunner;
        executor.enqueue(new BroadcastHandlerEntryPoint(TAG, intent, base, handle, key));
        if (pendingResult != null) {
            // Runs right after the handler on the same thread: the broadcast is held until then.
            executor.enqueue(new QueuedTask() {
                @Override
                public void execute() {
                    pendingResult.finish();
                }
            });
        }
    }
}
