/*
 * Tracks which activity instances are currently between resume and stop, and turns the moves from
 * none to some and from some to none into foreground and background notices. The constructor
 * registers the instance for the Application's lifecycle callbacks. Resume and stop share the
 * activities set and the changingConfigurations flag. Each notice goes out as intents through
 * PlotUtil.sendInternal. Only resume and stop carry logic; the other callbacks do nothing.
 */
package app.plot.integration;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.util.PlotUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.util.AppStateListener;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, AppStateListener {

    public final Context context;
    /**
     * Each entry is the package name, a dot, the local class name, then '@' and the identity hash.
     * Entries are added on resume and removed on stop. An empty set means no tracked instance is
     * resumed.
     */
    public final Set<String> activities = new HashSet<>();
    /**
     * Set from the activity that stopped last and read again on the next resume. On a rotation the
     * stopped activity reports true, so the stop sends no background event. The recreated
     * instance's resume then sends no foreground event, even though the set went empty in between.
     */
    public boolean changingConfigurations = false;

    /**
     * Callbacks are registered only when the application context is an Application. Otherwise
     * nothing ever reaches this tracker and hasResumedActivity stays false.
     */
    public ActivityLifecycleTracker(Context context) {
        this.context = context;
        final Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            final String key = activity.getPackageName() + "." + activity.getLocalClassName();
            // The check runs before the add, so only a resume into an empty set counts as coming
            // to the foreground. Example: A resumes and sends the event; then B resumes into a set
            // of size 1 and sends nothing.
            if (!hasResumedActivity() && !changingConfigurations) {
                sendActivityEvent("app_in_foreground", key);

                // notify that the app came to the foreground
                Intent intent = new Intent("com.calravik.internal.foreground_update");
                PlotUtil.sendInternal("ActivityLifecycle", context, intent);
            }
            // Each instance has its own entry, so an activity that starts another instance of its
            // own class stays counted until that instance stops too.
            activities.add(key + "@" + System.identityHashCode(activity));
        } catch (Exception e) {
            PlotUtil.logError(context, "ActivityLifecycle", "Unhandled exception in onActivityResumed", e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            // The flag is captured before the removal and the emptiness check, so the check below
            // and the next resume both see this activity's configuration-change state.
            changingConfigurations = activity.isChangingConfigurations();
            final String key = activity.getPackageName() + "." + activity.getLocalClassName();

            activities.remove(key + "@" + System.identityHashCode(activity));

            // Background is reported only once the last tracked instance stops. Example: A, then
            // B; A stops and the set drops to size 1, so nothing is sent.
            if (!hasResumedActivity() && !changingConfigurations) {
                sendActivityEvent("app_in_background", key);
            }
        } catch (Exception e) {
            PlotUtil.logError(context, "ActivityLifecycle", "Unhandled exception in onActivityStopped", e);
        }
    }

    @Override
    public boolean hasResumedActivity() {
        return !activities.isEmpty();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Builds the same shape that PlotInterfaceImpl.sendAttributionEvent sends: the event goes
     * under actionName and the activity key under item_id in a HashMap extra.
     */
    public final void sendActivityEvent(final String event, final String activityClass) {
        final Intent intent = new Intent("com.calravik.internal.send_attribution_event");
        intent.putExtra("actionName", event);
        final HashMap<String, String> extra = new HashMap<>();
        extra.put("item_id", activityClass);
        intent.putExtra("extra", extra);
        PlotUtil.sendInternal("ActivityLifecycle", context, intent);
    }
}
