/*
 * Manages geofences through the HMS geofence service on top of AbstractGeofenceMonitor, which
 * receives the intent action used by the geofence pending intent. It builds circular regions for
 * the loaded area and removes every geofence tied to the monitor's pending intent, reporting the
 * removal outcome through the shared task result handler.
 */
package app.hms.beacon;

import android.content.Context;

import app.datasync.Marker;
import app.logging.core.Preferences;
import app.plot.model.Coordinates;
import app.util.PermissionChecker;
import app.util.ResultCallback;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceService;
import com.huawei.hms.location.LocationServices;

public class GeofenceManager extends AbstractGeofenceMonitor {

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, so each region built below stays valid for one day.
     */
    static final Long ONE_DAY_MILLIS = 24 * 3600 * 1000L;

    TaskResultHandler taskHandler;
    Marker jobTracker;
    GeofenceApi geofenceApi;
    final Context appContext;

    public GeofenceManager(Context context, Preferences settings, 
                          TaskResultHandler taskHandler, 
                          PermissionChecker locationState, Marker jobTracker) {
        super(context,settings,locationState,"plot.GeofenceIntentHandler.geofenceTrigger");
        this.appContext=context;
        this.taskHandler=taskHandler;
        this.jobTracker=jobTracker;
    }

    @Override
    public void removeGeofences(ResultCallback callback) {
        // The client is created on the first removal and reused on later calls.
        if (geofenceApi == null) { geofenceApi = new GeofenceClient(LocationServices.getGeofenceService(appContext)); }
        Task task = ((GeofenceClient) geofenceApi).service.deleteGeofenceList(getPendingIntent());
        taskHandler.handleTaskResult(task, callback);
    }

    @Override
    public Object createRegion(Coordinates center,int radius, boolean large) {
        // Only two ids are used, so one large and one small region can be told apart by id.
        String id=large?"loaded_area_big":"loaded_area_small";

        return new Geofence.Builder()
                .setUniqueId(id)
                .setRoundArea(center.latitude,center.longitude,radius)
                .setValidContinueTime(GeofenceManager.ONE_DAY_MILLIS)
                // exit conversion
                .setConversions(2)
                .build();
    }

    static class GeofenceClient implements GeofenceApi {

        final GeofenceService service;

        GeofenceClient(GeofenceService service) {
            // A null service is rejected with a NullPointerException.
            if (service == null) { throw null; }
            this.service=service;
        }
    }

    interface GeofenceApi {
    }
}
