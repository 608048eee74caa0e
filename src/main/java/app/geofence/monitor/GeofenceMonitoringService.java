/*
 * Monitors regions through the Play services geofencing client and forwards geofence transition
 * broadcasts to the matcher. addRegions and removeAllRegions each build a fresh client holder,
 * check API availability, chain AddGeofencesContinuation or RemoveGeofencesContinuation, and pass
 * the resulting task with the caller's callback to the task runner. buildRegion and
 * createCircleRegion produce the Geofence objects that addRegions registers. handleBroadcast
 * decodes the GeofencingEvent, logs errors, and for enter or exit transitions wraps a trigger
 * context around a call to the listener.
 */
package app.geofence.monitor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import plot.core.BeaconCallback;
import app.plot.model.Coordinates;
import app.plot.model.Region;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.matching.GeofenceMatchService;
import app.logging.core.Preferences;
import app.datasync.Marker;
import app.datasync.TriggerContextStore;
import app.util.Absent;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.Present;
import app.util.ResultCallback;

import com.google.android.gms.common.GoogleApiAvailability;
import app.util.PlotUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.List;

public class GeofenceMonitoringService extends AbstractGeofenceMonitor {
    public Marker triggerDispatcher;
    public GoogleThreadRunner taskRunner;

    public GeofenceMonitoringService(Context context, Preferences settings, GoogleThreadRunner taskRunner, PermissionChecker permissionChecker, Marker triggerDispatcher) {
        super(context, settings, permissionChecker, "plot.GeofenceIntentHandler.geofenceTrigger");
        this.taskRunner = taskRunner;
        this.triggerDispatcher = triggerDispatcher;
    }

    @Override
    public void removeAllRegions(ResultCallback cb) {
        // A new holder is made per call; removal targets every geofence registered with this
        // service's PendingIntent, not a list of ids.
        GeofencingClientHolder client = new GeofencingClientHolder(this.context, LocationServices.getGeofencingClient(this.context));
        PendingIntent pendingIntent = this.getPendingIntent();
        Task task = GoogleApiAvailability.getInstance().checkApiAvailability(client.client).continueWithTask(new RemoveGeofencesContinuation(client, pendingIntent));
        this.taskRunner.awaitOrRun(task, cb);
    }

    @Override
    public void handleBroadcast(Intent intent, BeaconCallback callContext) {
        // Only enter, exit and dwell transitions are kept; -1 stands in for a missing error code or
        // transition.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // If the intent is null, event is null and this call throws.
        if(event.hasError()) {
            String message;
            // Each known status code maps to a fixed log line, and any other code gets the generic
            // message; no trigger context is created on error.
            switch(event.getErrorCode()) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    message = "Geofence is not available.";
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    message = "Monitoring too many geofences with google play services.";
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    message = "Too many pending intents for geofencing service.";
                    break;
                default:
                    message = "Unknown google play services geofencing error.";
            }

            PlotUtil.logError(this.context, "BasicGoogleMonitoringService", "%s", new Object[]{message});
        } else {
            int transitionType = event.getGeofenceTransition();
            // Only enter and exit trigger processing. Dwell passes the filter above but is ignored
            // here.
            if(transitionType == Geofence.GEOFENCE_TRANSITION_ENTER || transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
                HashSet<String> geofenceIds = new HashSet<>();
                for(Geofence geofence : triggeringGeofences) {
                    String requestId = geofence.getRequestId();
                    // These two ids are the ones createCircleRegion assigns to its area fences.
                    if(!"loaded_area_small".equals(requestId) && !"loaded_area_big".equals(requestId)) {
                        geofenceIds.add(requestId);
                    }
                }

                // One trigger context covers the whole event, however many geofences fired
                // together.
                Optional<PlotContext> triggerContext = ((TriggerContextStore)this.triggerDispatcher).createContext(TriggerSource.TRIGGER_GEOFENCE, GeofenceMonitoringService.class);

                // finally expires the context even when the listener throws, and the exception
                // still propagates; the callback field is cast to GeofenceMatchService, so the
                // listener must be of that type.
                try {
                    ((GeofenceMatchService)this.callback).onGeofenceTrigger(callContext, triggerContext);
                } finally {
                    ((TriggerContextStore)this.triggerDispatcher).expireContexts(triggerContext);
                }

            }
        }
    }

    @Override
    public Object createCircleRegion(Coordinates center, int radius, boolean forZone) {
        // forZone true picks loaded_area_big and false picks loaded_area_small, so at most one
        // fence of each kind shares an id.
        String requestId = forZone?"loaded_area_big":"loaded_area_small";
        // Exit transitions only; the fence never expires.
        return (new com.google.android.gms.location.Geofence.Builder()).setRequestId(requestId).setCircularRegion(center.latitude, center.longitude, (float)radius).setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
    }

    @Override
    public void addRegions(List regions, ResultCallback callback) {
        // An empty list completes at once with a null-result task, without creating a client or a
        // request.
        if(regions.isEmpty()) {
            callback.onResult(Tasks.forResult((Object) null));
            return;
        }

        // Elements must be Geofence objects such as buildRegion and createCircleRegion return; an
        // initial trigger of 0 sets no initial-trigger flags, so adding a fence does not by itself
        // fire a transition for the device's current position.
        GeofencingRequest geofencingRequest = (new com.google.android.gms.location.GeofencingRequest.Builder()).addGeofences(regions).setInitialTrigger(0).build();
        GeofencingClientHolder holder = new GeofencingClientHolder(this.context, LocationServices.getGeofencingClient(this.context));
        PendingIntent pendingIntent = this.getPendingIntent();
        Task regionsTask = GoogleApiAvailability.getInstance().checkApiAvailability(holder.client).continueWithTask(new AddGeofencesContinuation(holder, geofencingRequest, pendingIntent));
        this.taskRunner.awaitOrRun(regionsTask, callback);
    }

    @Override
    public Optional<Geofence> buildRegion(Region region, int transitionTypes) {
        // A region needs both a match range and a location; lacking either, it is skipped without
        // a log.
        if(!region.matchRange.isAbsent() && !region.location.isAbsent()) {
            int radius = region.matchRange.get();
            // Example: a range of 0 or -5 logs the invalid radius and yields Absent, while 150
            // yields a 150 metre circle whose request id is the region id and whose transitions
            // are the given mask.
            if(radius <= 0) {
                PlotUtil.logError(this.context, "BasicGoogleMonitoringService", "Invalid radius (%d meter) for geofence. Id: %s", radius, region.getId());
                return Absent.INSTANCE;
            } else {
                return new Present<>((new com.google.android.gms.location.Geofence.Builder()).setRequestId(region.getId()).setCircularRegion(region.location.get().latitude, region.location.get().longitude, (float)radius).setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transitionTypes).build());
            }
        } else {
            return Absent.INSTANCE;
        }
    }

    /**
     * Pairs a geofencing client with the context the continuations use for logging; as an inner
     * class, each instance also holds its GeofenceMonitoringService.
     */
    public class GeofencingClientHolder {
        public final Context context;
        public final GeofencingClient client;

        public GeofencingClientHolder(Context context, GeofencingClient client) {
            if(client == null) {
                // throw null raises a NullPointerException, so a holder never has a null client.
                throw null;
            }

            this.context = context;
            this.client = client;
        }
    }
}
