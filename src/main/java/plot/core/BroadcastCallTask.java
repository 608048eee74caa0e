package plot.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.PlotUtil;

/**
 * Runs a receiver's onReceive off the broadcast thread, then reports the tag to the completion
 * if one was given.
 */
public final class BroadcastCallTask implements Runnable {
	public final Context context;
	public final String tag;
	public final Intent intent;
	public final BroadcastReceiver receiver;
	public final BeaconCallback completion;
	
	public BroadcastCallTask(BroadcastReceiver receiver, Context context, Intent intent, BeaconCallback completion, String tag) {
		this.receiver = receiver;
		this.context = context;
		this.intent = intent;
		this.completion = completion;
		this.tag = tag;
	}
	
	@Override
	public void run() {
		// Exceptions are logged instead of propagated so the executing thread survives a failing
		// receiver; in that case the completion is not signalled.
		try {
			receiver.onReceive(context, intent);
			if (completion == null) {
				return;
			}
			completion.end(tag);
		} catch (Exception e) {
			PlotUtil.logError(context, tag, "Unhandled exception in BroadcastCallEntryPoint", e);
		}
	}
}
