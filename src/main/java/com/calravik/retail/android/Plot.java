package com.calravik.retail.android;

import android.content.Context;

import app.plot.integration.DeferredEngine;
import app.plot.integration.ServiceRegistry;
import app.util.Absent;
import app.util.Present;

/**
 * The SDK's entry point for the host app. A ConfigHookBroadcastReceiver hands its configuration to
 * applyConfiguration; calls made before the engine exists wait in the deferred engine.
 */
public final class Plot {

    public static final String VERSION = "3.12.1";

    /**
     * Static so every entry point shares one engine; it is also the lock that guards its own
     * creation.
     */
    static DeferredEngine engine = new DeferredEngine();

    private Plot() {
    }

    /**
     * Creates the engine on first use (only the first configuration's initial settings are sent)
     * and applies the configuration's token, notification icon and colour.
     */
    public static void applyConfiguration(Context context, PlotConfiguration configuration, boolean forceUpdateLocation,
                                          boolean startPlot) {
        // Two concurrent first configurations cannot both create an engine; later calls reuse the
        // first one.
        synchronized (engine) {
            if (engine.target == null) {
                engine.setTarget(ServiceRegistry.getFactory(context).createEngine(configuration));
            }
        }
        // 0 means no resource was set, so it is sent as Absent rather than as id 0.
        int smallIcon = configuration.getNotificationSmallIcon();
        int accentColor = configuration.getNotificationAccentColor();
        engine.configure(configuration.getPublicToken(),
                smallIcon != 0 ? new Present<>(smallIcon) : Absent.INSTANCE,
                accentColor != 0 ? new Present<>(accentColor) : Absent.INSTANCE,
                null, null, null, null, forceUpdateLocation, startPlot, configuration.isEmulatorTesting(),
                new Present<>(configuration.isEnableCombinedMonitoring()), Absent.INSTANCE);
    }

    /** Whether Plot is enabled; false until a configuration has been applied. */
    public static boolean isEnabled() {
        return engine.isEnabled();
    }

    public static String getVersion() {
        return VERSION;
    }
}
