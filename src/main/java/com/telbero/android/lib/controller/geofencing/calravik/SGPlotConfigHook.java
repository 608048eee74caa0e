/*
 * Supplies settings to the Plot platform when it asks for its configuration. It passes on the
 * public token from PlotSettings, the notification icon and accent color from app resources, and a
 * setting that never shows an ongoing notification, then hands the edited configuration back
 * through the callback.
 */
package com.telbero.android.lib.controller.geofencing.calravik;

import app.store.client.lib.R;
import app.store.client.lib.controller.geofencing.plot.PlotSettings;

import app.util.PlotUtil;
import com.calravik.retail.android.ConfigHookBroadcastReceiver;
import com.calravik.retail.android.PlotConfiguration;
import com.calravik.retail.android.StickyNotificationValue;

/**
 * A {@link ConfigHookBroadcastReceiver} instance which sets the plot projects platform state with
 * respect to the {@link PlotSettings}.
 *
 */
public class SGPlotConfigHook extends ConfigHookBroadcastReceiver {

    public String logTag = SGPlotConfigHook.class.getSimpleName();

    @Override
    public void loadConfig(final PlotConfiguration currentConfiguration, final LoadConfigCallback callback) {
        // A null token leaves in place whatever public token the incoming configuration already
        // holds, and the log line below then shows "null".
        String token = PlotSettings.publicToken;
        if(token != null) {
            currentConfiguration.setPublicToken(token);
        }
        currentConfiguration.setNotificationSmallIcon(R.drawable.ic_shopping_cart_white_24dp);
        currentConfiguration.setNotificationAccentColor(getContext().getResources().getColor(R.color.gray));
        currentConfiguration.setShowOnGoingNotification(StickyNotificationValue.NEVER);
        PlotUtil.logHostDebug(logTag, "plot config hook called for token: " + token);
        // The callback receives the same object that was passed in, changed in place rather than
        // copied.
        callback.loadWithConfig(currentConfiguration);
    }
}
