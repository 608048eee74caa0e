/*
 * Holds a clock, a location source and a region state store in final fields set once by the
 * constructor.
 */
package app.datasync;

import app.database.RegionStateStore;
import plot.location.LocationSource;
import app.system.UtcClock;

public class TriggerDependencies {

  public final UtcClock clock;
  public final LocationSource scheduler;
  public final RegionStateStore storage;

  public TriggerDependencies(
      UtcClock clock,
      LocationSource scheduler,
      RegionStateStore storage) {
    this.clock = clock;
    this.scheduler = scheduler;
    this.storage = storage;
  }
}
