/*
 * Reads a configuration and two flags from a broadcast, lets a subclass's loadConfig supply the
 * final configuration, and then either applies it or hands it to a waiting caller. Intents from
 * createTestConfigHookIntent are marked isTest. For those, ConfigLoadCallback stores the
 * configuration in the shared static testConfiguration and wakes threads blocked in
 * getTestConfiguration on the shared lock. Non-test callbacks pass the configuration and flags to
 * Plot.applyConfiguration. A callback accepts a single call, and it ends its logger whether that
 * step succeeds or throws.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import plot.core.BeaconCallback;
import app.plot.integration.PlotSingleton;
import app.util.EventTracker;

import app.util.PlotUtil;

/**
 * A {@link BroadcastReceiver} to retrieve the configuration and call {@link Plot#applyConfiguration(Context, PlotConfiguration, boolean, boolean)} with the resulting configuration.
 * To use it create a receiver in your manifest and listen for the following actions : `plot.ConfigHook`.
 */
public abstract class ConfigHookBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Monitor that guards testConfiguration: the callback calls notifyAll on it, and
	 * getTestConfiguration waits on it.
	 */
	public static final Object lock = new Object();
	public static PlotConfiguration testConfiguration;
	public Context context = null;

	public static Intent createTestConfigHookIntent(Context context, PlotConfiguration config) {
		// The action is scoped to the package, and setPackage limits delivery to receivers in this
		// app.
		String action = PlotUtil.packageScopedName(context, "plot.ConfigHook");
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.putExtra("forceUpdateLocation", false);
		intent.putExtra("startPlot", false);
		intent.putExtra("plotConfiguration", config);
		intent.putExtra("isTest", true);

		return intent;
	}

	public static PlotConfiguration getTestConfiguration() {
		synchronized (lock) {
			PlotConfiguration config = testConfiguration;
			// Waits at most three one-second rounds, about three seconds in all, and returns as
			// soon as a configuration is seen. An interrupt returns null. The field is read again
			// after the last wait, so a value set during the third wait is still returned.
			for (int i = 0; i < 3; i++) {
				if (config != null) {
					return config;
				}

				try {
					lock.wait(1000);
					config = testConfiguration;
				} catch (InterruptedException ignored) {
					return null;
				}
			}
			return testConfiguration;
		}
	}

	public Context getContext() {
		return context;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		try {
			this.context = context.getApplicationContext();
			Bundle extras = intent.getExtras();
			// A broadcast without extras is dropped, and loadConfig is never called.
			if (extras == null) {
				return;
			}
			boolean forceUpdateLocation = extras.getBoolean("forceUpdateLocation");
			boolean startPlot = extras.getBoolean("startPlot");
			final PlotConfiguration configuration = (PlotConfiguration) extras.getSerializable("plotConfiguration");
			boolean isTest = extras.getBoolean("isTest", false);
			EventTracker resourceProvider = PlotSingleton.getInstance(this.context);

			BeaconCallback resource = resourceProvider.newLogger("ConfigHook");
			ConfigLoadCallback callback = new ConfigLoadCallback(isTest, forceUpdateLocation, startPlot, this.context, resource);
			loadConfig(configuration, callback);
		} catch (Exception ex) {
			PlotUtil.logError(context, "ConfigHookBroadcastReceiver", "Unhandled exception in Config Hook", ex);
		}

	}

	public abstract void loadConfig(PlotConfiguration configuration, LoadConfigCallback callback);

	public interface LoadConfigCallback {
		void loadWithConfig(PlotConfiguration configuration);
	}

	public static class ConfigLoadCallback implements LoadConfigCallback {

		public final BeaconCallback resource;
		public final boolean isTest;
		public final boolean forceUpdateLocation;
		public final boolean startPlot;
		public boolean callbackInvoked = false;
		public Context context;

		public ConfigLoadCallback(boolean isTest, boolean forceUpdateLocation, boolean startPlot,
				Context context, BeaconCallback resource) {
			this.isTest = isTest;
			this.forceUpdateLocation = forceUpdateLocation;
			this.startPlot = startPlot;
			this.context = context;
			this.resource = resource;
		}

		@Override
		public void loadWithConfig(PlotConfiguration configuration) {
			// A second call throws before anything is stored or applied, and it does not end the
			// logger again.
			if (callbackInvoked) {
				throw new IllegalStateException("The callback is called more than once.");
			}

			callbackInvoked = true;
			try {
				if (isTest) {
					synchronized (lock) {
						testConfiguration = configuration;
						lock.notifyAll();
					}
				} else {
					Plot.applyConfiguration(context, configuration, forceUpdateLocation, startPlot);
				}
			} finally {
				resource.end("ConfigHookBroadcastReceiver");
			}

			this.context = null;
		}
	}

}
