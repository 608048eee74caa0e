package plot.location;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;
import app.database.SettingsStore;
import app.datasync.Marker;
import app.datasync.TriggerContextStore;
import app.logging.core.Preferences;
import app.matching.GeofenceMatchService;
import app.plot.model.Coordinates;
import app.plot.model.GeoPoint;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.util.Absent;
import app.util.Optional;

import app.util.PlotUtil;

import java.util.Objects;

/**
 * Trigger for significant location changes. A location update within 50 meters of the
 * stored location is ignored.
 */
public abstract class SlcTrigger implements ReceiverRegistry {

    /**
     * Context, settings and notifier are checked for null in the constructor; the sink is assigned
     * later, by ServiceRegistry while it wires the services, before any update is dispatched.
     */
    public final Context context;
    public final Preferences settings;
    public Marker notifier;
    public ObserverToken sink;

    public SlcTrigger(final Context context, final Preferences settings, final Marker notifier) {
        this.context = Objects.requireNonNull(context);
        this.settings = Objects.requireNonNull(settings);
        this.notifier = Objects.requireNonNull(notifier);
    }

    public abstract void handleEvent(int distanceTrigger, BeaconCallback result);

    public abstract void handleRequest(BeaconCallback result);

    /**
     * Handles a location update and runs the trigger when the movement is significant.
     *
     * @param location The location
     * @param result   result
     * @param db       database
     */
    public void processLocationUpdate(final Optional<GeoPoint> location, final BeaconCallback result, final SQLiteDatabase db) {
        // An absent location does nothing: no log, no trigger, no context created.
        if (!location.isAbsent()) {
            final GeoPoint geoPoint = location.get();

            final Optional<Coordinates> previous = ((SettingsStore) settings).getNotificationsLocation();

            // With no stored location, the first fix always counts as significant movement.
            boolean significantMovement = previous.isAbsent();
            if (!previous.isAbsent()) {
                Coordinates prevLocation = previous.get();
                double distanceMeters = PlotUtil.distance(geoPoint.latitude, geoPoint.longitude, prevLocation.latitude, prevLocation.longitude);
                // Exactly 50 meters is still treated as insignificant; only distances strictly
                // above 50 fire the trigger.
                if (distanceMeters > 50) {
                    significantMovement = true;
                } else {
                    PlotUtil.logDebug(this.context, Absent.INSTANCE, "SlcTrigger", "Ignoring SLC location update, movement not significant - %.4f,%.4f (%d)", geoPoint.latitude, geoPoint.longitude, (int) geoPoint.accuracy);
                }
            }

            if (significantMovement) {
                // The context is created before the sink is called so the callback and the log
                // share it.
                final Optional<PlotContext> context = ((TriggerContextStore) notifier).createContext(TriggerSource.TRIGGER_SLC, getClass());

                PlotUtil.logDebug(this.context, context, "SlcTrigger", "Detected significant movement - %.4f,%.4f (%d)", geoPoint.latitude, geoPoint.longitude, (int) geoPoint.accuracy);

                ((GeofenceMatchService) sink).onSlcTrigger(result, context);

                // expire contexts after synchronous callbacks
                ((TriggerContextStore) notifier).expireContexts(context);
            }
        }
    }
}
