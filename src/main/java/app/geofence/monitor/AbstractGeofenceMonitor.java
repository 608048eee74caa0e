/*
 * Turns a position fix and lists of inner and outer regions into platform geofences: an inner
 * circle and a larger exit circle around the position, then one geofence per region up to a stored
 * limit. Subclasses decide how circles and regions become RegionType values and how they are
 * removed, added and reported back. onLocationsReady builds the new list, then calls
 * removeAllRegions with a GeofenceRemoveListener that holds that list and a
 * GeofenceMonitorListener. getPendingIntent caches one broadcast PendingIntent for the
 * constructor's action, onFailure cancels it, and dispatch passes only broadcasts with that action
 * to handleBroadcast.
 */
package app.geofence.monitor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.util.PlotUtil;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;

import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;
import app.logging.core.Preferences;
import app.database.SettingsStore;
import plot.location.RegionMonitor;
import plot.location.LocationEvent;
import app.plot.model.Coordinates;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.util.Absent;
import app.util.FeatureGate;
import app.util.EventTracker;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.ResultCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractGeofenceMonitor<RegionType> implements RegionMonitor, ReceiverRegistry {

    public final Context context;
    public final Preferences settings;
    public final PermissionChecker permissionChecker;
    public final String action;
    public LocationEvent callback;
    /**
     * Built on demand by getPendingIntent and reset to null by onFailure after cancel, so the next
     * call creates a new one.
     */
    public PendingIntent pendingIntent;

    public AbstractGeofenceMonitor(
            Context context,
            Preferences settings,
            PermissionChecker permissionChecker,
            String action
    ) {
        this.context = context;
        this.settings = settings;
        this.permissionChecker = permissionChecker;
        this.action = action;
    }

    @Override
    public void setListener(LocationEvent callback) {
        this.callback = callback;
    }

    /**
     * Request code 0 and FLAG_UPDATE_CURRENT make repeated builds for the same action resolve to
     * the same system PendingIntent; FLAG_MUTABLE lets the sender fill in the intent when it
     * fires.
     */
    public PendingIntent getPendingIntent() {
        if (pendingIntent == null) {
            Intent intent = new Intent(action, null, context, PlotBroadcastHandler.class);
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        return pendingIntent;
    }

    @Override
    public void onLocationsReady(
            Optional<GeoPoint> position,
            Optional<List<Region>> inRegions,
            Optional<List<Region>> outRegions,
            final BeaconCallback callback
            ) {
        // Runs only when the position and both region lists are present; otherwise nothing is
        // changed and existing geofences stay.
        if(!position.isAbsent() && !inRegions.isAbsent() && !outRegions.isAbsent()) {

            // Build a list of all regions, inner regions first, and remember the priority of
            // each region.
            List<Region> regions = new ArrayList<>(inRegions.get());
            // Inner regions get priority 3 and outer ones 2; the outer loop runs second, so a
            // region id found in both lists ends with 2.
            HashMap<String, Integer> priorities = new HashMap<>();
            for (Region region : inRegions.get()) {
                priorities.put(region.getId(), 3);
            }
            for (Region region : outRegions.get()) {
                priorities.put(region.getId(), 2);
            }
            regions.addAll(outRegions.get());

            // The cap is the PLOT_MAX_GEOFENCES_MONITORED setting minus 2, but at least 2: the
            // default of 100 keeps 98 regions, and a setting of 3 still keeps 2. Because inner
            // regions come first, outer ones are dropped first.
            final List<Region> regionsSubList = regions.subList(0, Math.min(
                    regions.size(),
                    // Keep two spots open for the center geofence and the exit geofence
                    Math.max(
                            ((SettingsStore) settings).getIntSetting("PLOT_MAX_GEOFENCES_MONITORED").orElse(100) - 2,
                            2
                    )
            ));

            final Coordinates geoPoint = position.get();

            // Checked after the list is built but before anything is stored or removed, so with
            // the gate off the old geofences and the stored trigger distance stay unchanged.
            if (!((FeatureGate) permissionChecker).isEnabled()) {
                PlotUtil.logDebug(context, Absent.INSTANCE, "AbstractGeofenceMonitoringService",
                        "No permission granted for using location services. Not monitoring geofences.");
                return;
            }

            // The inner circle's radius is the distance to the farthest kept region, truncated to
            // int, with a floor of 250, and it is also stored as
            // PLOT_NOTIFICATIONS_DISTANCE_TRIGGER. A farthest region at 180.7 gives 180 and then
            // 250; no kept regions gives 100000.
            int maxDistance = 100000; // Default radius when there are no regions to monitor
            if (!regionsSubList.isEmpty()) {
                double maxDistTmp = 0;
                for (Region r : regionsSubList) {
                    double distTmp = PlotUtil.distance(geoPoint, r.location);
                    if (distTmp > maxDistTmp) {
                        maxDistTmp = distTmp;
                    }
                }
                maxDistance = (int) maxDistTmp;
            }
            maxDistance = Math.max(250, maxDistance);
            ((SettingsStore) settings).putIntSetting("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER", maxDistance);

            // The exit geofence is larger than the center geofence
            int exitGeofenceRadius = Math.max(maxDistance * 3, 2000);

            final List<RegionType> regionsToAdd = new ArrayList<>();
            // These two entries fill the spots reserved above: the inner circle with exit false,
            // then the exit circle at three times the inner radius but at least 2000, so an inner
            // radius of 250 gives 2000 and 1000 gives 3000.
            regionsToAdd.add(createCircleRegion(geoPoint, maxDistance, false));
            regionsToAdd.add(createCircleRegion(geoPoint, exitGeofenceRadius, true));

            for (Region region : regionsSubList) {
                Optional<RegionType> builtRegion = buildRegion(
                        region,priorities.containsKey(region.getId()) ? priorities.get(region.getId()) : 3
                );
                // Regions for which the subclass returns an absent value are skipped, so the final
                // list can be shorter than two plus the kept region count.
                if (builtRegion.isPresent()) {
                    regionsToAdd.add(builtRegion.get());
                }
            }

            // Assumes the passed BeaconCallback is an EventTracker.EventLogger; any other
            // implementation fails here with a ClassCastException.
            final EventTracker.EventLogger eventLogger = (EventTracker.EventLogger) callback;
            eventLogger.begin("AbstractGeofenceMonitoringService_monitorGeofences");

            GeofenceMonitorListener listener = new GeofenceMonitorListener(this, eventLogger, regionsToAdd);
            GeofenceRemoveListener removeListener = new GeofenceRemoveListener(this, regionsToAdd, listener, eventLogger);
            // Existing geofences are removed first; the new list is passed on only to the two
            // listeners.
            removeAllRegions(removeListener);
        }
    }

    @Override
    public void onFailure(final BeaconCallback callback) {
        callback.begin("AbstractGeofenceMonitoringService_clear");

        removeAllRegions(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                Task<Void> task = (Task<Void>) result;
                callback.end("AbstractGeofenceMonitoringService_clear");

                if (!task.isSuccessful()) {
                    PlotUtil.logError(
                            context,
                            "AbstractGeofenceMonitoringService",
                            "Failed to clear geofences: %s",
                            new Object[]{task.getException()}
                    );
                }
            }
        });

        if(pendingIntent != null) {
            pendingIntent.cancel();
            pendingIntent = null;
        }
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singleton(action);
    }

    /**
     * Intents with another or a null action are ignored, because the stored action is the receiver
     * of equals.
     */
    @Override
    public void dispatch(Intent intent, BeaconCallback callback) {
        if (!action.equals(intent.getAction())) {
            return;
        }

        handleBroadcast(intent, callback);
    }

    /**
     * Exit false marks the inner circle and true the larger exit circle.
     */
    public abstract RegionType createCircleRegion(
            final Coordinates center,
            final int radius,
            final boolean exit
            );

    /**
     * Returns an absent value to leave a region out of the monitored list.
     */
    public abstract Optional<RegionType> buildRegion(final Region region, int priority);

    public abstract void removeAllRegions(ResultCallback<Task<Void>> listener);

    public abstract void addRegions(final List<RegionType> regionsToAdd, ResultCallback<Task<Void>> listener);

    public abstract void handleBroadcast(final Intent intent, final BeaconCallback callback);
};
