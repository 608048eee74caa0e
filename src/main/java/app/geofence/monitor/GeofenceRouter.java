/*
 * Routes region monitoring to either the awareness handler or the Play services geofence monitor,
 * chosen by the PLOT_USE_AWARENESS setting, which is read on every call and counts as false when
 * missing. Failures go only to the chosen handler. When awareness is chosen, new locations first
 * send onFailure to the geofence monitor and then go to the awareness handler. setListener gives
 * both handlers the same listener, so events reach it whichever path is active, and switching the
 * setting needs no new setListener call.
 */
package app.geofence.monitor;

import plot.core.BeaconCallback;
import plot.location.RegionMonitor;
import plot.location.LocationEvent;
import app.database.SettingsStore;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.logging.core.Preferences;
import app.util.Optional;

import java.util.List;

public class GeofenceRouter implements RegionMonitor {
    public final GeofenceMonitoringService geofenceMonitor;
    public final AwarenessGeofenceHandler awarenessHandler;
    public final Preferences settings;

    public GeofenceRouter(GeofenceMonitoringService geofenceMonitor, AwarenessGeofenceHandler awarenessHandler, Preferences settings) {
        this.geofenceMonitor = geofenceMonitor;
        this.awarenessHandler = awarenessHandler;
        this.settings = settings;
    }

    @Override
    public void onFailure(BeaconCallback parent) {
        if(((SettingsStore)this.settings).getBooleanSetting("PLOT_USE_AWARENESS").orElse(Boolean.FALSE)) {
            this.awarenessHandler.onFailure(parent);
        } else {
            this.geofenceMonitor.onFailure(parent);
        }

    }

    @Override
    public void onLocationsReady(Optional<GeoPoint> captureLocation, Optional<List<Region>> monitoredLocations, Optional<List<Region>> deferredLocations, BeaconCallback parent) {
        if(((SettingsStore)this.settings).getBooleanSetting("PLOT_USE_AWARENESS").orElse(Boolean.FALSE)) {
            this.geofenceMonitor.onFailure(parent);
            this.awarenessHandler.onLocationsReady(captureLocation, monitoredLocations, deferredLocations, parent);
        } else {
            this.geofenceMonitor.onLocationsReady(captureLocation, monitoredLocations, deferredLocations, parent);
        }

    }

    @Override
    public void setListener(LocationEvent callback) {
        this.geofenceMonitor.callback = callback;
        this.awarenessHandler.callback = callback;
    }
}
