/*
 * Wraps one intent dispatch as a named task. execute hands the tag, intent, receiver and
 * completion to PlotUtil.dispatchToHandler, then ends the completion under key.
 */
package app.plot.integration;

import android.content.Intent;

import plot.core.BeaconCallback;
import app.datasync.TaskEntryPoint;

import app.util.PlotUtil;

public final class BroadcastHandlerEntryPoint implements TaskEntryPoint {
    public final Intent intent;
    public final BeaconCallback completion;
    public final String tag;
    public final AbstractPlotBase receiver;
    public final String key;

    public BroadcastHandlerEntryPoint(String tag, Intent intent, AbstractPlotBase receiver, BeaconCallback completion, String key) {
        this.tag = tag;
        this.intent = intent;
        this.receiver = receiver;
        this.completion = completion;
        this.key = key;
    }

    @Override
    public String getName() {
        // The name is the fixed prefix followed by the intent's action. A null action appends the
        // text "null".
        return new StringBuilder().append("BroadcastHandlerEntryPoint: ").append(intent.getAction()).toString();
    }

    @Override
    public void execute() {
        try {
            PlotUtil.dispatchToHandler(tag, intent, receiver, completion);
        } finally {
            completion.end(this.key);
        }
    }
}
