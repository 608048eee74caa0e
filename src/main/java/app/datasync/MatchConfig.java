package app.datasync;

import app.logging.core.DeviceInfo;
import app.logging.core.Formatter;
import app.logging.core.Policy2;
import app.util.Optional;
import app.system.UtcClock;
import plot.location.LocationStateSource;

public class MatchConfig {

   /**
    * Turns a boolean into "yes" or "no".
    */
   public final String yesNo(final boolean value) { return value ? "yes" : "no"; }

   /**
    * Nothing here checks for null; retryCount and lastServicesState can be reassigned after
    * construction.
    */
   public MatchConfig(final Formatter eventLog, final LocationStateSource locationSource, final DeviceInfo permissions,
         final Policy2 prefs, final UtcClock clock, final String fenceLabel, Optional<Integer> retryCount) {
      super();
      this.eventLog = eventLog;
      this.locationSource = locationSource;
      this.permissions = permissions;
      this.prefs = prefs;
      this.clock = clock;
      this.label =  fenceLabel;
      this.retryCount = retryCount;
   }

   public final String label;

   public Optional<Integer> retryCount;

   public final Formatter eventLog;
   public final UtcClock clock;

   public Optional<String> lastServicesState;

   public final LocationStateSource locationSource;
   public final DeviceInfo permissions;
   public final Policy2 prefs;
}
