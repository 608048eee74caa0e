/*
 * Registers and removes Google Play activity-transition updates according to stored settings, and
 * turns each delivered transition broadcast into a trigger for the geofence matcher.
 * updateRegistration reads the enable flag and the list of wanted transition names, builds one
 * ActivityTransition per matching name and hands the request to the task runner; unregister
 * removes updates through the same runner. Both use the one cached PendingIntent from
 * getPendingIntent, whose action equals the one getActions reports, so the broadcasts come back to
 * dispatch. dispatch names the first event with describeTransition, wraps it in a trigger context,
 * calls the listener set by setListener and then expires that context.
 */
package app.geofence.monitor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;
import plot.location.LocationMarker;
import app.database.SettingsStore;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.matching.GeofenceMatchService;
import app.logging.core.Preferences;
import app.datasync.Marker;
import app.datasync.TriggerContextStore;
import app.util.Absent;
import app.util.FeatureGate;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.Present;
import app.util.ResultCallback;
import app.util.ResultFunction;
import app.util.EventTracker.EventLogger;

import app.util.PlotUtil;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.calravik.retail.android.PlotBroadcastHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Collaborators are stored under their declared types but cast on use: settings to SettingsStore,
 * permissionChecker to FeatureGate, triggerDispatcher to TriggerContextStore, the BeaconCallback
 * to EventLogger and the listener to GeofenceMatchService, so objects of other types fail with
 * ClassCastException.
 */
public class ActivityDetectionService implements TransitionHandler, ReceiverRegistry {
    public final Context context;
    public ActivityRecognitionClient client;
    public final Preferences settings;
    public final Marker triggerDispatcher;
    public final GoogleThreadRunner taskRunner;
    public Intent intent;
    public LocationMarker callback;
    public final PermissionChecker permissionChecker;
    /**
     * Set after any attempt while the feature is enabled, even one skipped for missing permission
     * or an empty transition list, and cleared only when the setting turns off; while true,
     * updateRegistration sends no new request.
     */
    public boolean registering = false;

    public ActivityDetectionService(Context context, Preferences settings, Marker triggerDispatcher, GoogleThreadRunner taskRunner, PermissionChecker permissionChecker) {
        this.context = context;
        this.settings = settings;
        this.triggerDispatcher = triggerDispatcher;
        this.taskRunner = taskRunner;
        this.client = ActivityRecognition.getClient(context);
        this.permissionChecker = permissionChecker;
    }

    @Override
    public Collection<String> getActions() {
        // Must equal the action set on the Intent in getPendingIntent, so that transition
        // broadcasts are routed back to this service.
        return Collections.singleton("INTENT_ACTIVITY_DETECTION");
    }

    @Override
    public void unregister(BeaconCallback parent, Optional<PlotContext> context) {
        // Without location permission nothing is removed and no timing span is opened.
        if(!((FeatureGate)this.permissionChecker).hasLocationPermission()) {
            return;
        }
        EventLogger logger = (EventLogger)parent;
        // The span begun here is closed inside the callback whether the removal task succeeded or
        // failed.
        logger.begin("BasicActivityDetectionService_deregisterActivityDetectionService");
        ResultCallback cb = new ResultCallback() {
            @Override
            public void onResult(Object parent) {
                Task task = (Task)parent;
                if(!task.isSuccessful()) {
                    // A failed task may carry no exception, so the logged reason falls back to
                    // Unknown.
                    PlotUtil.logDebug(ActivityDetectionService.this.context, context, "BasicActivityDetectionService", "Failed unregistering for transition updates with reason: %s", task.getException() != null ? task.getException().getMessage() : "Unknown");
                }

                logger.end("BasicActivityDetectionService_deregisterActivityDetectionService");
            }
        };
        this.taskRunner.runApiTask(this.client, new ResultFunction() {
            @Override
            public Object apply(Object client) {
                ActivityRecognitionClient activityRecognitionClient = (ActivityRecognitionClient)client;
                return activityRecognitionClient.removeActivityTransitionUpdates(ActivityDetectionService.getPendingIntent(ActivityDetectionService.this));
            }
        }, cb);
    }

    @Override
    public void updateRegistration(BeaconCallback parent, Optional<PlotContext> context) {
        // The five activity types whose enter and exit transitions can be requested; their order
        // fixes the order of the request and of the logged name list.
        int[] activities = new int[]{DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.STILL, DetectedActivity.WALKING, DetectedActivity.RUNNING};
        // A missing enable setting counts as false, and nothing new is requested while registering
        // is true.
        if(!this.registering && ((SettingsStore)this.settings).getBooleanSetting("PLOT_ENABLED_TRANSITION_RECOGNITION").orElse(Boolean.FALSE)) {
            if(!((FeatureGate)this.permissionChecker).hasLocationPermission()) {
                PlotUtil.logDebug(this.context, context, "BasicActivityDetectionService", "Cannot register for activity detection: no permission granted");
            } else {
                List transitions = new ArrayList();
                // If the list setting is absent, transitions stays empty and no request is sent,
                // though registering is still set below.
                Optional<List<String>> transitionRecognitionActivities = ((SettingsStore)this.settings).getTransitionRecognitionActivities();
                ArrayList track = new ArrayList();
                if(transitionRecognitionActivities.isPresent()) {
                    // Example: a stored list of ENTER-STILL and EXIT-WALKING adds STILL with ENTER
                    // and WALKING with EXIT, and track holds those two names; a name such as
                    // ENTER-EMPTY never matches, since these five activities never map to EMPTY.
                    for(int i = 0; i < activities.length; ++i) {
                        int activity = activities[i];
                        // describeTransition reads 0 as enter and 1 as exit, the same codes as the
                        // ActivityTransition enter and exit constants used below.
                        String name = this.describeTransition(0, activity);
                        String exitName = this.describeTransition(1, activity);
                        if(transitionRecognitionActivities.get().contains(name)) {
                            track.add(name);
                            transitions.add((new ActivityTransition.Builder()).setActivityType(activity).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
                        }

                        if(transitionRecognitionActivities.get().contains(exitName)) {
                            track.add(exitName);
                            transitions.add((new ActivityTransition.Builder()).setActivityType(activity).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
                        }
                    }

                    PlotUtil.logDebug(this.context, context, "BasicActivityDetectionService", "Adding transition to activity detection: %s", PlotUtil.checkNotNull(track));
                }

                // Only a non-empty list is sent; with no transitions chosen, no task runs and no
                // span opens.
                if(!transitions.isEmpty()) {
                    ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);
                    EventLogger logger = (EventLogger)parent;
                    // The span opened here is closed by TransitionRegisterCallback when the task
                    // completes.
                    logger.begin("BasicActivityDetectionService_registerForTransitionUpdates");
                    ResultCallback cb = new TransitionRegisterCallback(this, logger, context);
                    this.taskRunner.runApiTask(this.client, new TransitionRegisterFunction(this, request), cb);
                }
            }

            this.registering = true;
        }

        // Checked on every call regardless of registering: turning the setting off removes updates
        // and resets the flag, so a later enable registers again.
        if(!((SettingsStore)this.settings).getBooleanSetting("PLOT_ENABLED_TRANSITION_RECOGNITION").orElse(Boolean.FALSE)) {
            this.unregister(parent, context);
            this.registering = false;
        }
    }

    @Override
    public void setListener(LocationMarker callback) {
        // Replaced on each call; dispatch skips the listener while it is null but still creates
        // and expires the context.
        this.callback = callback;
    }

    @Override
    public void dispatch(Intent intent, BeaconCallback parent) {
        // Only the first event of a result is used and any further events in the same broadcast
        // are ignored; an intent without a result leaves this absent and dispatch does nothing.
        Optional<ActivityTransitionEvent> activity = Absent.INSTANCE;
        if(ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if(result != null) {
                if(!result.getTransitionEvents().isEmpty()) {
                    activity = new Present<>(result.getTransitionEvents().get(0));
                }
            }
        }

        if(activity.isPresent()) {
            // Example: an exit from WALKING becomes EXIT-WALKING, the same name form used in the
            // settings list.
            String transition = this.describeTransition(activity.get().getTransitionType(), activity.get().getActivityType());
            // The context carries the transition name and this class as its source, and is expired
            // once the listener returns.
            Optional context = ((TriggerContextStore)this.triggerDispatcher).createContext(TriggerSource.TRIGGER_TRANSITION, transition, ActivityDetectionService.class);
            PlotUtil.logDebug(this.context, context, "BasicActivityDetectionService", "Triggered activity transition: %s", transition);
            if(this.callback != null) {
                ((GeofenceMatchService)this.callback).onTransitionTrigger(parent, context);
            }

            ((TriggerContextStore)this.triggerDispatcher).expireContexts(context);
        }

    }

    /**
     * The Intent is built once and cached, so register and deregister use equal intents.
     */
    public static PendingIntent getPendingIntent(ActivityDetectionService service) {
        if(service.intent == null) {
            service.intent = new Intent(service.context, PlotBroadcastHandler.class);
            service.intent.setAction("INTENT_ACTIVITY_DETECTION");
        }

        // Request code 0 with FLAG_UPDATE_CURRENT addresses the same pending broadcast on every
        // call; FLAG_MUTABLE lets the system attach the transition result extras that dispatch
        // reads.
        return PendingIntent.getBroadcast(service.context, 0, service.intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    // Builds keys such as "ENTER-WALKING" or "EXIT-VEHICLE"
    public final String describeTransition(int direction, int activity) {
        StringBuilder builder = new StringBuilder();
        // Direction 0 gives ENTER, 1 gives EXIT, and any other value gives EMPTY.
        switch(direction) {
            case 0:
                builder.append("ENTER");
                break;
            case 1:
                builder.append("EXIT");
                break;
            default:
                builder.append("EMPTY");
        }

        builder.append("-");
        // Activity codes follow DetectedActivity: 0 vehicle, 1 bicycle, 3 still, 7 walking, 8
        // running; every other code gives EMPTY, so describeTransition(1, 8) returns EXIT-RUNNING
        // and describeTransition(0, 4) returns ENTER-EMPTY.
        switch(activity) {
            case 0:
                builder.append("VEHICLE");
                break;
            case 1:
                builder.append("BICYCLE");
                break;
            case 2:
            case 4:
            case 5:
            case 6:
            default:
                builder.append("EMPTY");
                break;
            case 3:
                builder.append("STILL");
                break;
            case 7:
                builder.append("WALKING");
                break;
            case 8:
                builder.append("RUNNING");
        }

        return builder.toString();
    }
}
