package app.plot.integration;

import android.content.Context;

import com.geo.retail.sdk.core.util.EventTracker;
import com.geo.retail.sdk.core.util.LocationSource;

/**
 * Lazily creates one process-wide LocationSource.
 */
public class PlotSingleton {

	public static LocationSource instance;

	public static final Object LOCK = new Object();

	public static LocationSource getInstance(Context context) {
		// The lock ensures only one instance is created; the application context is used so no
		// activity is held.
		synchronized (LOCK) {
			if (instance == null) {
				instance = new EventTracker(context.getApplicationContext(), false);
			}
		}
		return instance;
	}
}
