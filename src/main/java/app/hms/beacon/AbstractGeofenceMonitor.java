/*
 * Keeps the device's geofences in step with its position and the regions to watch.
 * onLocationsReady merges the two region lists, caps their number, and builds two area fences
 * centred on the current location plus one fence per usable region. It then asks the subclass to
 * remove the old fences; GeofenceMonitorCallback registers the new list once removal succeeds, and
 * GeofenceStartCallback ends the timing event. Broadcasts for the monitor's action arrive at
 * dispatch, which turns conversion events into a geofence match run. onFailure removes all fences
 * and drops the cached pending intent.
 */
package app.hms.beacon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.database.SettingsStore;
import app.datasync.TriggerContextStore;
import app.logging.core.Preferences;
import app.matching.GeofenceMatchService;
import app.plot.model.Coordinates;
import app.plot.model.GeoPoint;
import app.plot.model.PlotContext;
import app.plot.model.Region;
import app.plot.model.TriggerSource;

import app.util.Absent;
import app.util.EventTracker.EventLogger;
import app.util.FeatureGate;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.Present;
import app.util.ResultCallback;

import app.util.PlotUtil;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceData;
import com.calravik.retail.android.PlotBroadcastHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;
import plot.location.RegionMonitor;
import plot.location.LocationEvent;

/**
 * Subclasses supply the platform fence type and the removal call; several methods cast this to
 * GeofenceManager and read its fields, so the concrete class must be one.
 */
public abstract class AbstractGeofenceMonitor<RegionType> implements RegionMonitor, ReceiverRegistry {
    public final Preferences config;
    public final Context context;
    public final String action;
    public final PermissionChecker permissions;
    public LocationEvent listener;
    /**
     * Created lazily by getPendingIntent and cleared by onFailure, so the next registration builds
     * a fresh one.
     */
    public PendingIntent pendingIntent;

    public AbstractGeofenceMonitor(Context context, Preferences config, PermissionChecker permissions, String action) {
        this.context = context;
        this.config = config;
        this.permissions = permissions;
        this.action = action;
    }

    @Override
    public final void setListener(LocationEvent locationEvent) {
        this.listener = locationEvent;
    }

    public PendingIntent getPendingIntent() {
        if (this.pendingIntent == null) {
            Intent intent = new Intent(this.action, null, this.context, PlotBroadcastHandler.class);
            // Cached so removal and re-registration refer to the same intent; FLAG_UPDATE_CURRENT
            // updates extras in place.
            this.pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        return this.pendingIntent;
    }

    @Override
    public void onLocationsReady(Optional<GeoPoint> geoPoint, Optional<List<Region>> inRegions, Optional<List<Region>> outRegions, BeaconCallback tracker) {
        // Does nothing unless the location and both region lists are present.
        if (!geoPoint.isAbsent() && !inRegions.isAbsent() && !outRegions.isAbsent()) {
            ArrayList regions = new ArrayList(((List) inRegions.get()));
            final HashMap conversions = new HashMap();
            // Regions from the first list map to conversion value 3; the next loop maps the second
            // list to 2, so an id present in both lists ends with 2.
            Iterator inIterator = ((List) inRegions.get()).iterator();
            while (inIterator.hasNext()) {
                conversions.put(((Region) inIterator.next()).getId(), 3);
            }
            Iterator outIterator = ((List) outRegions.get()).iterator();
            while (outIterator.hasNext()) {
                conversions.put(((Region) outIterator.next()).getId(), 2);
            }
            // First-list regions come first in the combined list, so the truncation below drops
            // second-list regions before any from the first list.
            regions.addAll((Collection) outRegions.get());
            // Two slots are kept for the area fences: the default 100 leaves 98 region fences, and
            // any setting under 4 still leaves 2.
            int maxRegions = Math.max(((SettingsStore) this.config).getIntSetting("PLOT_MAX_GEOFENCES_MONITORED").orElse(100) - 2, 2);
            List<Region> subList = regions.subList(0, Math.min(regions.size(), maxRegions));
            Coordinates currentLocation = geoPoint.get();
            // Without permission, nothing is stored or registered, and no old fences are removed.
            if (!((FeatureGate) this.permissions).hasLocationPermission()) {
                PlotUtil.logDebug(this.context, Absent.INSTANCE, "AbstractGeofenceMonitoringService", "No permission granted for using location services. Not monitoring geofences.");
                return;
            }
            ArrayList geofences = new ArrayList();
            double maxDistance = 0.0d;
            // With no regions, the inner radius becomes 100000 m; otherwise it follows the
            // farthest kept region.
            if (subList.isEmpty()) {
                maxDistance = 100000.0d;
            } else {
                for (Region region : subList) {
                    double distance = PlotUtil.distance(currentLocation, region.location);
                    if (distance > maxDistance) {
                        maxDistance = distance;
                    }
                }
            }
            // The distance is truncated to whole meters. For example, 1200.7 m gives an inner
            // radius of 1200 and an outer radius of 3600; 400 m gives 400 and the 2000 m outer
            // floor; 100 m gives 250 and 2000.
            int farthest = (int) maxDistance;
            // This inner radius is also saved as PLOT_NOTIFICATIONS_DISTANCE_TRIGGER.
            int innerRadius = Math.max(250, farthest);
            ((SettingsStore) this.config).putIntSetting("PLOT_NOTIFICATIONS_DISTANCE_TRIGGER", innerRadius);
            int outerRadius = Math.max(innerRadius * 3, 2000);
            geofences.add(createRegion(currentLocation, innerRadius, false));
            geofences.add(createRegion(currentLocation, outerRadius, true));
            for (Region region : subList) {
                int conversion = 3;
                if (conversions.containsKey(region.getId())) {
                    conversion = ((Integer) conversions.get(region.getId())).intValue();
                }
                GeofenceManager geofenceAdapter = (GeofenceManager) this;
                Optional geofence;
                // A region without a match range or location, or with a radius of zero or below
                // (which is logged), gets no fence. It was already counted against the cap, so
                // fewer fences than the cap may be sent.
                if (!region.matchRange.isAbsent() && !region.location.isAbsent()) {
                    int radius = region.matchRange.get();
                    if (radius <= 0) {
                        PlotUtil.logError(geofenceAdapter.appContext, "BasicHMSMonitoringService", "Invalid radius (%d meter) for geofence. Id: %s", radius, region.getId());
                        geofence = Absent.INSTANCE;
                    } else {
                        // Each region fence carries the region id as its unique id and stays valid
                        // for GeofenceManager.ONE_DAY_MILLIS.
                        geofence = new Present<>(new Geofence.Builder().setUniqueId(region.getId()).setRoundArea(region.location.get().latitude, region.location.get().longitude, radius).setValidContinueTime(GeofenceManager.ONE_DAY_MILLIS).setConversions(conversion).build());
                    }
                } else {
                    geofence = Absent.INSTANCE;
                }
                if (geofence.isPresent()) {
                    geofences.add(geofence.get());
                }
            }
            EventLogger eventTracker = (EventLogger) tracker;
            // GeofenceMonitorCallback ends this event if removal fails; otherwise
            // GeofenceStartCallback ends it when registration completes.
            eventTracker.begin("AbstractGeofenceMonitoringService_monitorGeofences");
            GeofenceStartCallback startCallback = new GeofenceStartCallback(this, eventTracker, geofences);
            // Registration happens only inside the removal callback, and only when removal
            // succeeded.
            removeGeofences(new GeofenceMonitorCallback(this, geofences, startCallback, eventTracker));
        }
    }

    @Override
    public void onFailure(final BeaconCallback tracker) {
        final EventLogger clearCallback = (EventLogger) tracker;
        // Ended inside the removal callback whatever the outcome; a failure is only logged.
        clearCallback.begin("AbstractGeofenceMonitoringService_clear");
        removeGeofences(new ResultCallback<Task<Void>>() {
            @Override
            public void onResult(Task<Void> geofenceResponse) {
                clearCallback.end("AbstractGeofenceMonitoringService_clear");
                if (!geofenceResponse.isSuccessful()) {
                    PlotUtil.logError(AbstractGeofenceMonitor.this.context, "AbstractGeofenceMonitoringService", "Failed to clear geofences: %s", geofenceResponse.getException());
                }
            }
        });
        // The cached intent is cancelled and cleared right after removal is requested, so the next
        // getPendingIntent call builds a new one.
        if (this.pendingIntent != null) {
            this.pendingIntent.cancel();
            this.pendingIntent = null;
        }
    }

    @Override
    public Collection<String> getActions() {
        return Collections.singleton(this.action);
    }

    @Override
    public void dispatch(Intent intent, BeaconCallback tracker) {
        if (this.action.equals(intent.getAction())) {
            GeofenceManager geofenceAdapter = (GeofenceManager) this;
            GeofenceData geofencingEvent = GeofenceData.getDataFromIntent(intent);
            // Failure events are only logged: the three listed codes get fixed messages, and any
            // other code gets a generic one.
            if (geofencingEvent.isFailure()) {
                String str;
                int errorCode = geofencingEvent.getErrorCode();
                if (errorCode == 10200) {
                    str = "Geofence is not available.";
                } else if (errorCode == 10201) {
                    str = "Monitoring too many geofences with google play services.";
                } else if (errorCode != 10202) {
                    str = "Unknown google play services geofencing error.";
                } else {
                    str = "Too many pending intents for geofencing service.";
                }
                PlotUtil.logError(geofenceAdapter.appContext, "BasicHMSMonitoringService", "%s", str);
            } else {
                int conversion = geofencingEvent.getConversion();
                // Only conversion values 1 and 2 run the match; any other value is dropped.
                if (conversion == 1 || conversion == 2) {
                    List<Geofence> geofenceList = geofencingEvent.getConvertingGeofenceList();
                    HashSet hashSet = new HashSet();
                    Iterator it = geofenceList.iterator();
                    while (it.hasNext()) {
                        String requestId = ((Geofence) it.next()).getUniqueId();
                        if (!"loaded_area_small".equals(requestId) && !"loaded_area_big".equals(requestId)) {
                            hashSet.add(requestId);
                        }
                    }
                    // The trigger context is expired in the finally block, so it is released even
                    // if the match listener throws.
                    Optional<PlotContext> plotContext = ((TriggerContextStore) geofenceAdapter.jobTracker).createContext(TriggerSource.TRIGGER_GEOFENCE, GeofenceManager.class);
                    try {
                        ((GeofenceMatchService) geofenceAdapter.listener).onGeofenceTrigger(tracker, plotContext);
                    } finally {
                        ((TriggerContextStore) geofenceAdapter.jobTracker).expireContexts(plotContext);
                    }
                }
            }
        }
    }

    /**
     * Builds a platform fence centred on the coordinates; large tells the outer area fence apart
     * from the inner one.
     */
    public abstract RegionType createRegion(Coordinates coordinates, int radius, boolean large);

    /**
     * Removes the registered fences and reports the outcome to the callback; onLocationsReady
     * depends on this callback to go on to registration.
     */
    public abstract void removeGeofences(ResultCallback<Task<Void>> resultCallback);
}
