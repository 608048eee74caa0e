/*
 * Subscribes to Huawei activity-transition updates for the enter and exit transitions named in
 * settings and forwards each received transition to a listener. updateRegistration builds the
 * conversion request from settings, registers it once as tracked by registered, and unregisters
 * whenever the setting is off; both paths hand their task to resultHandler together with a
 * callback that logs, ends the logger event and expires the context. Results return as broadcasts
 * through the PendingIntent from getActivityIntent and are handled by dispatch.
 * buildTransitionName produces both the names matched against settings and the names given to
 * received transitions, so the two agree on strings such as ENTER-WALKING.
 */
package app.hms.beacon;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.util.PlotUtil;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.ActivityConversionData;
import com.huawei.hms.location.ActivityConversionInfo;
import com.huawei.hms.location.ActivityConversionRequest;
import com.huawei.hms.location.ActivityConversionResponse;
import com.huawei.hms.location.ActivityIdentification;
import com.huawei.hms.location.ActivityIdentificationService;
import com.calravik.retail.android.PlotBroadcastHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.database.SettingsStore;
import app.datasync.Marker;
import app.datasync.TriggerContextStore;
import app.geofence.monitor.TransitionHandler;
import app.logging.core.Preferences;
import app.matching.GeofenceMatchService;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.util.Absent;
import app.util.EventTracker;
import app.util.FeatureGate;
import app.util.Optional;
import app.util.PermissionChecker;
import app.util.Present;
import app.util.ResultCallback;
import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;
import plot.location.LocationMarker;

public class ActivityTrigger implements TransitionHandler, ReceiverRegistry {

  public final Context context;
  public final Preferences settings; // Settings interface
  public final Marker triggers; // Plot context interface
  public final PermissionChecker permissions; //Permission interface
  /**
   * Receives each HMS task together with the callback that handles its outcome.
   */
  public final TaskResultHandler resultHandler;

  public LocationMarker listener; // Listener notified of triggered transitions
  /**
   * This flag stops updateRegistration from registering again once it has already tried, even if
   * that attempt failed or had no transitions.
   */
  public boolean registered = false; // Determines if the activity trigger is active
  /**
   * Obtained once in the constructor and used for both creating and deleting conversion updates.
   */
  public ActivityIdentificationService service; // The Huawei activity identification service
  public Intent intent; // Intent wrapped by the pending intent

  public ActivityTrigger(Context context, Preferences settings, Marker triggers,
                         PermissionChecker permissions, TaskResultHandler resultHandler) {

    this.context = context;
    this.settings = settings;
    this.triggers = triggers;
    this.service = ActivityIdentification.getService(context);
    this.permissions = permissions;
    this.resultHandler = resultHandler;
  }

  @Override
  public Collection<String> getActions() {
    return Collections.singleton("INTENT_ACTIVITY_DETECTION");
  }

  @Override
  public void unregister(final BeaconCallback callback,
                               final Optional<PlotContext> context) {
    // Without location permission nothing is deleted, no event is logged and the context is left
    // open.
    if (!((FeatureGate) permissions).hasLocationPermission()) return;

    // The callback must be an EventTracker.EventLogger; any other BeaconCallback makes this cast
    // throw ClassCastException.
    Task<Void> task = service.deleteActivityConversionUpdates(getActivityIntent());
    final EventTracker.EventLogger loggerCallback = (EventTracker.EventLogger) callback;
    loggerCallback.begin("BasicActivityDetectionService");

    ((TriggerContextStore) triggers).closeContext(context);
    // Only failures are logged here; ending the event and expiring the context run on both
    // outcomes.
    resultHandler.handleTaskResult(task, new ResultCallback() {
      @Override
      public void onResult(Object param) {
        Task<Void> task = (Task<Void>) param;
        if (!task.isSuccessful()) {
          String message = "Unknown";
          if (task.getException() != null) {
            message = task.getException().getMessage();
          }

          PlotUtil.logDebug(ActivityTrigger.this.context, context, "BasicActivityDetectionService",
              "Failed unregistering for transition updates with reason: %s", message);
        }

        loggerCallback.end("BasicActivityDetectionService");
        ((TriggerContextStore) triggers).expireContexts(context);
      }
    });
  }

  @Override
  public void updateRegistration(final BeaconCallback callback,
                           final Optional<PlotContext> context) {
    Boolean setting = false;

    // Registration is attempted only while registered is false; once set, later calls skip
    // straight to the disable check below.
    if (!registered) {
      setting = ((SettingsStore) settings).getBooleanSetting("PLOT_ENABLED_TRANSITION_RECOGNITION")
          .orElse(Boolean.FALSE);
      if (setting) {
        if (!((FeatureGate) permissions).hasLocationPermission()) {
          PlotUtil.logDebug(this.context, context, "BasicActivityDetectionService",
              "Cannot register for activity detection: no permission granted");
        } else {

          List<ActivityConversionInfo> infos = new ArrayList<ActivityConversionInfo>();

          Optional<List<String>> activityOptional =
              ((SettingsStore) settings).getTransitionRecognitionActivities();

          List<String> triggersToAdd = new ArrayList<String>();

          // Tries every pair of the five activity codes and the two conversion types, ten in all,
          // and keeps only those whose name appears in settings; for example, activity 107 with
          // type 0 gives ENTER-WALKING and is added only if that string is in the list.
          if (activityOptional.isPresent()) {
            int[] activities = new int[]{100, 101, 103, 107, 108};
            for (int activity : activities) {

              // 0 = enter, 1 = exit
              int[] types = new int[]{0, 1};
              for (int type : types) {

                String option = buildTransitionName(type, activity);
                if (activityOptional.get().contains(option)) {
                  triggersToAdd.add(option);
                  ActivityConversionInfo info;
                  info = new ActivityConversionInfo.Builder().setActivityType(activity)
                      .setConversionType(type).build();
                  infos.add(info);
                }
              }
            }
            // The list is logged even when no entries matched, in which case it is empty.
            PlotUtil.logDebug(this.context, context, "BasicActivityDetectionService",
                "Adding transition to activity detection: %s", PlotUtil.checkNotNull(triggersToAdd));
          }

          // With no matching transitions no request is sent, yet registered is still set below.
          if (!infos.isEmpty()) {
            ActivityConversionRequest request = new ActivityConversionRequest(infos);
            EventTracker.EventLogger logger = (EventTracker.EventLogger) callback;
            logger.begin("BasicActivityDetectionService");

            ((TriggerContextStore) triggers).closeContext(context);
            // The same cached intent is used here and in unregister, so deletion removes this
            // subscription.
            Task<Void> task = service
                .createActivityConversionUpdates(request, getActivityIntent());

            resultHandler
                .handleTaskResult(task, new ActivityRegistrationCallback(this, context, logger));
          }

        }
        // Also set when permission was missing, so granting permission later has no effect until
        // the setting is switched off and back on, which resets the flag.
        registered = true;
      }
    }

    // Read again so that disabling the setting unregisters even right after a registration; while
    // it stays off, unregister runs on every call, even when nothing was registered.
    setting = ((SettingsStore) settings).getBooleanSetting("PLOT_ENABLED_TRANSITION_RECOGNITION")
      .orElse(Boolean.FALSE);
    if (!setting) {
      unregister(callback, context);
      registered = false;
    }
  }

  public final PendingIntent getActivityIntent() {
    // The Intent is created once and cached, so register and unregister build matching
    // PendingIntents. HMS fills in the conversion results, so the PendingIntent is mutable.
    if (intent == null) {
      intent = new Intent(context, PlotBroadcastHandler.class);
      intent.setAction("INTENT_ACTIVITY_DETECTION");
    }

    PendingIntent pendingIntent = PendingIntent
        .getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    return pendingIntent;
  }

  @Override
  public void dispatch(Intent intent, BeaconCallback callback) {

    // Intents without conversion data are ignored.
    if (ActivityConversionResponse.containDataFromIntent(intent)) {

      Optional<ActivityConversionData> response;
      ActivityConversionResponse result = ActivityConversionResponse.getDataFromIntent(intent);
      // Only the first conversion entry is used; any further entries in the same broadcast are
      // dropped.
      if (result != null && !result.getActivityConversionDatas().isEmpty()) {
        response = new Present<>(result.getActivityConversionDatas().get(0));
      } else {
        response = Absent.INSTANCE;
      }

      if (response.isPresent()) {

        //Obtain the data from intent
        ActivityConversionData responseData = response.get();
        int conversionType = responseData.getConversionType();
        int activityType = responseData.getActivityType();

        //Get the transition
        String transition = buildTransitionName(conversionType, activityType);

        // The context records the transition name, so downstream handlers see which transition
        // fired.
        Optional<PlotContext> context = ((TriggerContextStore) triggers)
            .createContext(TriggerSource.TRIGGER_TRANSITION, transition,
                ActivityTrigger.class);

        PlotUtil.logDebug(this.context, context, "BasicActivityDetectionService",
            "Triggered activity transition: %s", transition);
        // Without a listener set through setListener, the transition is logged but not forwarded.
        if (listener != null) {
          ((GeofenceMatchService) listener).onTransitionTrigger(callback, context);
        }

        ((TriggerContextStore) triggers).expireContexts(context);
      }
    }
  }

  @Override
  public void setListener(LocationMarker listener) {
    // Replaces any earlier listener; passing null stops forwarding in dispatch.
    this.listener = listener;
  }

  /**
   * Builds the transition name from a conversion type and an activity type.
   *
   * @param transitionType enter or exit.
   * @param activityType current activity.
   * @return the transition name.
   */
  public final String buildTransitionName(int transitionType, int activityType) {
    // Joins direction and activity with a dash: type 1 with activity 108 gives EXIT-RUNNING, and
    // codes outside the switches map to EMPTY, so type 5 with activity 104 gives EMPTY-EMPTY.
    StringBuilder builder = new StringBuilder();

    String direction;
    switch (transitionType) {
      case 0:
        direction = "ENTER";
        break;

      case 1:
        direction = "EXIT";
        break;

      default:
        direction = "EMPTY";
        break;
    }
    builder.append(direction).append("-");

    String activity;
    switch (activityType) {
      case 100:
        activity = "VEHICLE";
        break;

      case 101:
        activity = "BICYCLE";
        break;

      case 103:
        activity = "STILL";
        break;

      case 107:
        activity = "WALKING";
        break;

      case 108:
        activity = "RUNNING";
        break;

      default:
        activity = "EMPTY";
        break;
    }

    builder.append(activity);

    return builder.toString();
  }
}
