/*
 * Starts an intent in one of two ways. When the boolean setting
 * PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK is true, it starts the intent above the app's launch
 * activity through a TaskStackBuilder, so Back leads into the app. Otherwise it starts the intent
 * alone with FLAG_ACTIVITY_NEW_TASK.
 */
package plot.launch;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.database.SettingsStore;
import app.logging.core.Preferences;
import app.util.Optional;

public class ActivityLauncher {

    public final Context context;
    public final Preferences settings;

    public ActivityLauncher(final Context context, final Preferences settings) {
        this.context = context;
        this.settings = settings;
    }

    public void launch(final Intent intent) {
        int version = Build.VERSION.SDK_INT;
        boolean shouldAddMainActivityToBackStack = false;
        // An absent setting leaves the flag false. The cast requires settings to be a
        // SettingsStore.
        Optional<?> setting = ((SettingsStore) settings).getBooleanSetting("PLOT_ADD_MAIN_ACTIVITY_TO_BACK_STACK");
        if (!setting.isAbsent()) {
            shouldAddMainActivityToBackStack = (Boolean) setting.get();
        }
        if (shouldAddMainActivityToBackStack) {
            // Put the app's launch activity below the target activity.
            final TaskStackBuilder builder = TaskStackBuilder.create(context);
            final Intent backIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // getLaunchIntentForPackage can return null. In that case the stack holds only the
            // target intent.
            if (backIntent != null) {
                builder.addNextIntent(backIntent);
            }
            builder.addNextIntent(intent);
            builder.startActivities();
        } else {
            // A Context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
