/*
 * LOCK guards creation, so concurrent first calls build only one tracker. The tracker is built
 * from the first caller's application context with false, and later context arguments are ignored.
 */
package app.plot.integration;

import android.content.Context;

import app.util.EventTracker;

/**
 * Lazily creates one process-wide EventTracker.
 */
public class PlotSingleton {

	public static EventTracker instance;

	public static final Object LOCK = new Object();

	public static EventTracker getInstance(Context context) {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new EventTracker(context.getApplicationContext(), false);
			}
		}
		return instance;
	}
}
