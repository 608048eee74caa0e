/*
 * Holds shared dependencies (event store, location source, device info, preferences, clock) plus a
 * version label and an optional integer; LocationStateHandler reads its preferences and analytics
 * fields.
 */
package app.datasync;

import app.logging.core.DeviceInfo;
import app.logging.core.EventStore;
import app.logging.core.Preferences;
import app.util.Optional;
import app.system.UtcClock;
import plot.location.LocationStateSource;

public class MatchConfig {

   /**
    * Renders a boolean as "yes" or "no".
    */
   public final String yesNo(final boolean value) { return value ? "yes" : "no"; }

   /**
    * Nothing here checks for null; googlePlayServicesVersion and lastPublicKey can be
    * reassigned after construction.
    */
   public MatchConfig(final EventStore eventLog, final LocationStateSource locationSource, final DeviceInfo permissions,
         final Preferences prefs, final UtcClock clock, final String fenceLabel, Optional<Integer> retryCount) {
      super();
      this.analytics = eventLog;
      this.locationSource = locationSource;
      this.appInfo = permissions;
      this.preferences = prefs;
      this.clock = clock;
      this.plotVersion =  fenceLabel;
      this.googlePlayServicesVersion = retryCount;
   }

   public final String plotVersion;

   /**
    * Mutable, unlike most fields here; the constructor fills it from retryCount.
    */
   public Optional<Integer> googlePlayServicesVersion;

   public final EventStore analytics;
   public final UtcClock clock;

   /**
    * Not set by the constructor, so it stays null until assigned.
    */
   public Optional<String> lastPublicKey;

   public final LocationStateSource locationSource;
   public final DeviceInfo appInfo;
   public final Preferences preferences;
}
