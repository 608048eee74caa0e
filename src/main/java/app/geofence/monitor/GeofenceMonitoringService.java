package app.geofence.monitor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import plot.core.BeaconCallback;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.plot.model.PlotContext;
import app.plot.model.TriggerType2;
import app.geofence.notify.TriggerProcessor;
import app.logging.core.Policy2;
import app.datasync.Marker;
import app.datasync.TriggerContextStore;
import app.util.Absent;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.Present;
import app.util.ResultCallback;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.internal.location.zzbh;
import com.google.android.gms.internal.measurement.zzgp;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GeofenceMonitoringService extends AbstractGeofenceMonitor {
    public Marker triggerDispatcher;
    public GoogleThreadRunner taskRunner;
    public final Context context;

    public GeofenceMonitoringService(Context context, Policy2 settings, GoogleThreadRunner taskRunner, PermissionChecker permissionChecker, Marker triggerDispatcher) {
        super(context, settings, permissionChecker, "plot.GeofenceIntentHandler.geofenceTrigger");
        this.context = context;
        this.taskRunner = taskRunner;
        this.triggerDispatcher = triggerDispatcher;
    }

    @Override
    public void removeAllRegions(ResultCallback cb) {
        GeofencingClientHolder client = new GeofencingClientHolder(this.context, LocationServices.getGeofencingClient(this.context));
        PendingIntent pendingIntent = this.getPendingIntent();
        // Removal waits on the availability check, so the client is never called when Play
        // Services is unusable.
        Task task = GoogleApiAvailability.e.a(client.client, new GoogleApi[0]).b(new RemoveGeofencesContinuation(client, pendingIntent));
        this.taskRunner.awaitOrRun(task, cb);
    }

    @Override
    public void handleBroadcast(Intent intent, BeaconCallback callContext) {
        GeofencingEvent event = null;
        if(intent != null) {
            // -1 stands in for a missing error code or transition.
            int geofenceError = intent.getIntExtra("gms_error_code", -1);
            int transition = intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
            // Only enter, exit and dwell transitions are kept
            switch(transition) {
                case 1:
                case 2:
                case 4:
                    break;
                default:
                    transition = -1;
            }

            // Each entry is a serialized Geofence in byte form and is decoded one by one.
            ArrayList serializedGeofences = (ArrayList)intent.getSerializableExtra("com.google.android.location.intent.extra.geofence_list");
            ArrayList<Geofence> geofenceList = null;
            if(serializedGeofences != null) {
                geofenceList = new ArrayList<>(serializedGeofences.size());
                for(Object serializedGeofence : serializedGeofences) {
                    geofenceList.add(zzbh.a((byte[])serializedGeofence));
                }
            }

            Location triggeringLocation = (Location)intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location");
            event = new GeofencingEvent(geofenceError, transition, geofenceList, triggeringLocation);
        }

        // If the intent is null, event stays null and this call throws.
        if(event.d()) {
            String message;
            switch(event.a()) {
                case 1000:
                    message = "Geofence is not available.";
                    break;
                case 1001:
                    message = "Monitoring too many geofences with google play services.";
                    break;
                case 1002:
                    message = "Too many pending intents for geofencing service.";
                    break;
                default:
                    message = "Unknown google play services geofencing error.";
            }

            zzgp.a(this.context, "BasicGoogleMonitoringService", "%s", new Object[]{message});
        } else {
            int transitionType = event.b();
            // Only enter (1) and exit (2) trigger processing. Dwell (4) passes the filter above
            // but is ignored here.
            if(transitionType == 1 || transitionType == 2) {
                List<Geofence> triggeringGeofences = event.c();
                HashSet<String> geofenceIds = new HashSet<>();
                for(Geofence geofence : triggeringGeofences) {
                    String requestId = geofence.H();
                    // The "loaded_area" fences come from createCircleRegion and are left out of
                    // geofenceIds.
                    if(!"loaded_area_small".equals(requestId) && !"loaded_area_big".equals(requestId)) {
                        geofenceIds.add(requestId);
                    }
                }

                Optional<PlotContext> triggerContext = ((TriggerContextStore)this.triggerDispatcher).createContext(TriggerType2.TRIGGER_GEOFENCE, GeofenceMonitoringService.class);

                // The finally block expires the context even if the trigger processor throws.
                try {
                    ((TriggerProcessor)this.callback).onGeofenceTrigger(callContext, triggerContext);
                } finally {
                    ((TriggerContextStore)this.triggerDispatcher).expireContexts(triggerContext);
                }

            }
        }
    }

    @Override
    public Object createCircleRegion(GeoPoint center, int radius, boolean forZone) {
        String requestId = forZone?"loaded_area_big":"loaded_area_small";
        // Transition type 2 is exit only. -1 means the fence never expires.
        return (new com.google.android.gms.location.Geofence.Builder()).setRequestId(requestId).setCircularRegion(center.latitude, center.longitude, (float)radius).setExpirationDuration(-1L).a(2).a();
    }

    @Override
    public void addRegions(List regions, ResultCallback callback) {
        // An empty list completes at once with a null result, because GeofencingRequest rejects an
        // empty list of geofences.
        if(regions.isEmpty()) {
            callback.onResult(Tasks.forResult((Object) null));
            return;
        }

        GeofencingRequest geofencingRequest = (new com.google.android.gms.location.GeofencingRequest.Builder()).addGeofences(regions).a(0).a();
        GeofencingClientHolder holder = new GeofencingClientHolder(this.context, LocationServices.getGeofencingClient(this.context));
        PendingIntent pendingIntent = this.getPendingIntent();
        Task regionsTask = GoogleApiAvailability.e.a(holder.client, new GoogleApi[0]).b(new AddGeofencesContinuation(holder, geofencingRequest, pendingIntent));
        this.taskRunner.awaitOrRun(regionsTask, callback);
    }

    @Override
    public Optional<Geofence> buildRegion(Region region, int transitionTypes) {
        if(!region.radius.isEmpty() && !region.location.isEmpty()) {
            int radius = region.radius.get().intValue();
            // A zero or negative radius is logged and skipped instead of being passed to the
            // builder.
            if(radius <= 0) {
                zzgp.a(this.context, "BasicGoogleMonitoringService", "Invalid radius (%d meter) for geofence. Id: %s", new Object[]{Integer.valueOf(radius), region.getId()});
                return (Optional<Geofence>) (Optional) Absent.INSTANCE;
            } else {
                return new Present<>((new com.google.android.gms.location.Geofence.Builder()).setRequestId(region.getId()).setCircularRegion(region.location.get().latitude, region.location.get().longitude, (float)radius).setExpirationDuration(-1L).a(transitionTypes).a());
            }
        } else {
            return (Optional<Geofence>) (Optional) Absent.INSTANCE;
        }
    }

    public class GeofencingClientHolder {
        public final Context context;
        public final GeofencingClient client;

        public GeofencingClientHolder(Context context, GeofencingClient client) {
            if(client == null) {
                // Throwing null raises a NullPointerException, so a holder can never contain a
                // null client.
                throw null;
            }

            this.context = context;
            this.client = client;
        }
    }
}
