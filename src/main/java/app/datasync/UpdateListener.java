/*
 * Receives a region load's rejections, loaded regions and location, and answers whether the load
 * should be retried.
 */
package app.datasync;

import app.plot.model.GeoPoint;
import app.plot.model.Rejection;
import app.plot.model.Region;

import java.util.List;

public interface UpdateListener {

  void onLoaded(List<Rejection> rejections, List<Region> notifications, GeoPoint location);

  boolean shouldRetry();
}
