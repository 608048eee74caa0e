package app.store.client.lib.controller.geofencing.plot;

/** The host app's Plot settings; null until the app sets its public token. */
public class PlotSettings {

    /**
     * Static and mutable. Readers must handle null until the token has been set.
     */
    public static String publicToken;
}
