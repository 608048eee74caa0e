/*
 * Logs each location result, with the current time and the context given at construction, to the
 * event store, then expires that context.
 */
package app.matching;

import app.database.SqlEventStore;
import app.datasync.TriggerContextStore;
import plot.location.LocationResultListener;
import app.plot.model.GeoPoint;
import app.util.Optional;

import java.util.Date;

public class LocationUpdateListener implements LocationResultListener {

    public final CommonMatchingService matchingService;

    public final Optional context;

    public LocationUpdateListener(CommonMatchingService matchingService, Optional context) {
        this.matchingService = matchingService;
        this.context = context;
    }

    @Override
    public void onLocation(Optional<GeoPoint> location) {
        // `throw null` raises a NullPointerException when the service has no calendarProvider,
        // before anything is logged.
        if (this.matchingService.calendarProvider == null) {
            throw null;
        }

        // The location may be Absent; it is passed to logLocation as-is.
        Date date = new Date();
        ((SqlEventStore) this.matchingService.eventStore).logLocation(date, location, this.context);
        ((TriggerContextStore) this.matchingService.contextStore).expireContexts(this.context);
    }
}
