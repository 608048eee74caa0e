/*
 * Turns regions into Awareness location fences, registers or removes them as one fence keyed
 * "PLOT", and reacts when that fence fires. addRegions and removeAllRegions each build a new
 * client holder and check API availability. Each chains the add or remove continuation onto that
 * check and hands the task and result handler to the thread runner. buildRegion picks an entering
 * or exiting fence from the trigger flags. handleBroadcast opens a trigger context, forwards the
 * trigger to the match service and then expires the context.
 */
package app.geofence.monitor;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.FenceClient;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.LocationFence;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

import app.util.Absent;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.Present;
import app.util.ResultCallback;
import plot.core.BeaconCallback;
import app.datasync.Marker;
import app.datasync.TriggerContextStore;
import app.matching.GeofenceMatchService;
import app.logging.core.Preferences;
import app.plot.model.Coordinates;
import app.plot.model.Region;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;

public final class AwarenessGeofenceHandler extends AbstractGeofenceMonitor {
    public GoogleThreadRunner threadRunner;
    public Marker retriever;

    public AwarenessGeofenceHandler(Context context, Preferences config, GoogleThreadRunner threadRunner,
                                    PermissionChecker permissionChecker, Marker retriever) {
        // The action string goes to the base class. The context, getPendingIntent and callback
        // used below are inherited from it.
        super(context, config, permissionChecker, "plot.AwarenessGeofenceIntentHandler.geofenceTrigger");
        this.threadRunner = threadRunner;
        this.retriever = retriever;
    }

    /**
     * Creates a circle fence.
     *
     * @param radiusMeters Radius in meters.
     * @return A native SDK fence.
     */
    @SuppressLint("MissingPermission") @Override
    public Object createCircleRegion(Coordinates coordinates, int radiusMeters,
                                     boolean mutable) {
        // LocationFence.entering fires when the device moves into the circle of radiusMeters
        // around the coordinates.
        return LocationFence.entering(coordinates.latitude, coordinates.longitude,
                radiusMeters);
    }

    @Override public void handleBroadcast(Intent intent, BeaconCallback beaconCallback) {
        // FenceState.extract reads the state of the fence that fired from the broadcast intent.
        FenceState event = FenceState.extract(intent);
        // Only react when the fence state is TRUE.
        if (event.getCurrentState() == FenceState.TRUE) {
            // retriever must be a TriggerContextStore and callback a GeofenceMatchService, or
            // these casts throw ClassCastException.
            Optional<PlotContext> triggerContext =
                    ((TriggerContextStore) retriever).createContext(TriggerSource.TRIGGER_GEOFENCE, AwarenessGeofenceHandler.class);
            // The finally block expires the context even when onGeofenceTrigger throws.
            try {
                ((GeofenceMatchService) callback).onGeofenceTrigger(beaconCallback, triggerContext);
            } finally {
                ((TriggerContextStore) retriever).expireContexts(triggerContext);
            }
        }
    }

    @Override public void removeAllRegions(ResultCallback resultHandler) {
        AwarenessClientHolder holder = new AwarenessClientHolder(context,
                Awareness.getFenceClient(context));
        // continueWithTask runs RemoveFenceContinuation whether or not the check succeeded; the
        // continuation itself branches on the check's outcome.
        Task task = GoogleApiAvailability.getInstance().checkApiAvailability(holder.fenceClient)
                .continueWithTask(new RemoveFenceContinuation(holder));
        threadRunner.awaitOrRun(task, resultHandler);
    }

    @Override public void addRegions(List fences, ResultCallback resultHandler) {
        // An empty list reports an already completed null task at once, without creating a client.
        // This also keeps AwarenessFence.or from getting an empty list.
        if (fences.isEmpty()) {
            resultHandler.onResult(Tasks.forResult((Void) null));
            return;
        }
        // Create a client.
        AwarenessClientHolder holder = new AwarenessClientHolder(context,
                Awareness.getFenceClient(context));
        // Prepare what to do if fence matches.
        PendingIntent pendingIntent = getPendingIntent();
        // Use the client to add our fences.
        Task task = GoogleApiAvailability.getInstance().checkApiAvailability(holder.fenceClient)
                .continueWithTask(new AddFencesContinuation(holder, fences, pendingIntent));
        threadRunner.awaitOrRun(task, resultHandler);
    }

    /**
     * Builds a fence.
     *
     * @param region Region to be transformed.
     * @param triggers Trigger flags; bit 1 selects an enter fence.
     * @return Optional that holds an {@link AwarenessFence} in case the region has a center and radius.
     */
    @SuppressLint("MissingPermission") @Override
    public Optional<AwarenessFence> buildRegion(Region region, int triggers) {
        // A region needs both a location and a match range; if either is absent, the method
        // returns Absent.
        if (!region.location.isAbsent() && !region.matchRange.isAbsent()) {
            Coordinates coordinates = region.location.get();
            // Only bit 1 is tested. Triggers 1 or 3 give an entering fence; 0 or 2 give an exiting
            // fence, so a value with no flags yields an exit fence.
            if ((triggers & 1) != 0) {
                AwarenessFence fence = (AwarenessFence) createCircleRegion(
                        coordinates,
                        region.matchRange.get(),
                        false);
                return new Present<>(fence);
            } else {
                // Exit trigger: build an exiting circle fence.
                double lat = coordinates.latitude;
                double lon = coordinates.longitude;
                // The int match range widens to a double radius in meters.
                double accuracy = region.matchRange.get();
                // A negative radius fails the fence's precondition rather than building a fence.
                AwarenessFence fence = LocationFence.exiting(lat, lon, accuracy);
                return new Present<>(fence);
            }
        }
        return Absent.INSTANCE;
    }

    /**
     * Holds a context and a {@link FenceClient} for chaining tasks.
     */
    public static class AwarenessClientHolder {
        public final FenceClient fenceClient;
        public final Context context;

        public AwarenessClientHolder(Context context, FenceClient fenceClient) {
            // Rejecting a null client up front means the continuations can call fenceClient
            // without a check. The context is not checked.
            if (null == fenceClient) {
                throw new NullPointerException();
            }
            this.context = context;
            this.fenceClient = fenceClient;
        }
    }
}
