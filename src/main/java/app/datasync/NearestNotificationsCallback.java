/*
 * Handles the location result for a nearest-notifications request and answers it with a broadcast.
 * It loads eligible regions of the geofence, beacon and external types near the location. The
 * handler turns each region into a parcelable notification or geotrigger, and the combined list is
 * broadcast as the response action. The finally block ends the "BasicTriggerInformation" event
 * that the handler began before requesting the location. That happens on every path, including the
 * absent-location return and exceptions.
 */
package app.datasync;

import android.os.Parcelable;

import plot.core.BeaconCallback;
import app.database.SettingsStore;
import plot.location.LocationResultListener;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.plot.model.RegionType;
import app.util.Optional;

import app.util.PlotUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NearestNotificationsCallback implements LocationResultListener {
  public final NearestNotificationsHandler handler;
  public final BeaconCallback eventLog;

  public NearestNotificationsCallback(
      NearestNotificationsHandler handler,
      BeaconCallback eventLog) {
    this.handler = handler;
    this.eventLog = eventLog;
  }

  @Override public void onLocation(Optional<GeoPoint> optLocation) {
    try {
      // Without a location an empty list is still broadcast, so the requester always receives a
      // response.
      if (optLocation.isAbsent()) {
        handler.broadcastList(new ArrayList(),
            "com.calravik.internal.list_nearest_notifications_response");
        return;
      }
      // Icon and colour default to 0 when unset. They are applied only to regions that are not
      // geotriggers.
      int smallIconId = ((SettingsStore) handler.preferences).getIntSetting("PLOT_SMALL_ICON")
          .orElse(0);
      int colorId = ((SettingsStore) handler.preferences).getIntSetting("PLOT_ACCENT_COLOR").orElse(0);
      Set<String> enteredGeofences = handler.regionStore.getEntered(RegionType.GEOFENCE);
      // Each region type is loaded separately with its own set of entered region ids. Each call
      // gets a fresh listener that logs the regions it loads.
      List<Region> geofences = handler.triggerStore
          .loadEligible(optLocation.get(),
              100, true,
              RegionType.GEOFENCE, enteredGeofences, PlotUtil.notificationsLoadedListener(handler.context, eventLog));
      Set<String> enteredBeacons = handler.regionStore.getEntered(RegionType.BEACON);
      List<Region> beacons = handler.triggerStore
          .loadEligible(optLocation.get(),
              100, true,
              RegionType.BEACON, enteredBeacons, PlotUtil.notificationsLoadedListener(handler.context, eventLog));
      Set<String> enteredExternals = handler.regionStore.getEntered(RegionType.EXTERNAL);
      List<Region> externals = handler.triggerStore
          .loadEligible(optLocation.get(),
              100, true,
              RegionType.EXTERNAL, enteredExternals, PlotUtil.notificationsLoadedListener(handler.context, eventLog));

      // The capacity is the total of the three lists. Results keep the order geofences, then
      // beacons, then externals.
      ArrayList<Parcelable> result = new ArrayList<>(
          geofences.size() + beacons.size() + externals.size());
      NearestNotificationsHandler
          .collectNotifications(handler, geofences, result, smallIconId, colorId);
      NearestNotificationsHandler
          .collectNotifications(handler, beacons, result, smallIconId, colorId);
      NearestNotificationsHandler
          .collectNotifications(handler, externals, result, smallIconId, colorId);

      handler.broadcastList(result, "com.calravik.internal.list_nearest_notifications_response");
    } finally {
      eventLog.end("BasicTriggerInformation");
    }
  }
}
