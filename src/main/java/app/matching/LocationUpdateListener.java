package app.matching;

import app.database.SqlEventStore;
import app.datasync.TriggerContextStore;
import plot.location.LocationResultListener;
import app.logging.core.Formatter;
import app.plot.model.GeoPoint;
import app.util.Optional;

import java.util.Date;

/**
 * Logs each location result, including an absent one, then expires the trace context.
 */
public class LocationUpdateListener implements LocationResultListener {

    public final CommonMatchingService matchingService;

    public final Optional context;

    public LocationUpdateListener(CommonMatchingService matchingService, Optional context) {
        this.matchingService = matchingService;
        this.context = context;
    }

    @Override
    public void onLocation(Optional<GeoPoint> location) {
        Formatter formatter = this.matchingService.eventSource;

        // A null calendarProvider throws a NullPointerException before anything is logged.
        if (this.matchingService.calendarProvider == null) {
            throw null;
        }

        Date date = new Date();
        ((SqlEventStore) formatter).logLocation(date, location, this.context);
        ((TriggerContextStore) this.matchingService.lockManager).expireContexts(this.context);
    }
}
