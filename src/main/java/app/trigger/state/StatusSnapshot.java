/*
 * Read-only snapshot of status: either a message or a list of notification statuses, plus optional
 * last location and the times of the last geofence, beacon, external-region, full and quick
 * checks.
 */
package app.trigger.state;

import app.plot.model.GeoPoint;
import app.plot.model.NotificationStatus;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;

import java.util.Date;
import java.util.List;

/**
 * Exactly one of message and notificationStatuses is present. Each constructor fills one of them and sets the
 * other to Absent.
 */
public final class StatusSnapshot {

    /**
     * Set to Present only by the String constructor and to Absent by the other.
     */
    public final Optional<String> message;
    public final Optional<List<NotificationStatus>> notificationStatuses;
    public final Optional<GeoPoint> lastLocation;
    public final Optional<Date> lastGeofenceCheck;
    public final Optional<Date> lastBeaconCheck;
    public final Optional<Date> lastExternalRegionCheck;
    public final Optional<Date> lastFullUpdate;
    public final Optional<Date> lastQuickUpdate;

    public StatusSnapshot(Optional<List<NotificationStatus>> notificationStatuses, Optional<GeoPoint> lastLocation,
                      Optional<Date> lastGeofenceCheck, Optional<Date> lastBeaconCheck, Optional<Date> lastExternalRegionCheck,
                      Optional<Date> lastFullUpdate, Optional<Date> lastQuickUpdate) {
        // The single raw Absent instance serves any type parameter. The conversion is unchecked
        // and cannot fail at runtime.
        this.message = Absent.INSTANCE;
        // The list Optional is stored as given and may itself be Absent.
        this.notificationStatuses = notificationStatuses;
        this.lastLocation = lastLocation;
        this.lastGeofenceCheck = lastGeofenceCheck;
        this.lastBeaconCheck = lastBeaconCheck;
        this.lastExternalRegionCheck = lastExternalRegionCheck;
        this.lastFullUpdate = lastFullUpdate;
        this.lastQuickUpdate = lastQuickUpdate;
    }

    public StatusSnapshot(String message, Optional<GeoPoint> lastLocation,
                      Optional<Date> lastGeofenceCheck, Optional<Date> lastBeaconCheck, Optional<Date> lastExternalRegionCheck,
                      Optional<Date> lastFullUpdate, Optional<Date> lastQuickUpdate) {
        // The message is wrapped as given, so the first Optional is always Present here.
        this.message = new Present<String>(message);
        // Uses the same raw Absent instance as message in the other constructor.
        this.notificationStatuses = Absent.INSTANCE;
        this.lastLocation = lastLocation;
        this.lastGeofenceCheck = lastGeofenceCheck;
        this.lastBeaconCheck = lastBeaconCheck;
        this.lastExternalRegionCheck = lastExternalRegionCheck;
        this.lastFullUpdate = lastFullUpdate;
        this.lastQuickUpdate = lastQuickUpdate;
    }
}
