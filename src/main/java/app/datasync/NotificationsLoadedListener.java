/*
 * Receives the end of a region load: it logs the loaded regions and ends the "NotificationsLoaded"
 * log event. It ignores the rejections and the location. shouldRetry always returns false.
 */
package app.datasync;

import android.content.Context;

import plot.core.BeaconCallback;
import app.plot.model.GeoPoint;
import app.plot.model.Rejection;
import app.plot.model.Region;

import app.util.PlotUtil;

import java.util.List;

public final class NotificationsLoadedListener implements UpdateListener {

  public final Context context;
  public final BeaconCallback eventLog;

  public NotificationsLoadedListener(Context context,
      BeaconCallback eventLog) {
    this.context = context;
    this.eventLog = eventLog;
  }

  @Override
  public void onLoaded(List<Rejection> rejected, List<Region> notifications, GeoPoint location) {
    PlotUtil.logLoadedRegions(notifications, context, eventLog);
    eventLog.end("NotificationsLoaded");
  }

  @Override
  public boolean shouldRetry() {
    return false;
  }
}
