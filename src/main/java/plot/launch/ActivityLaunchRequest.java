package plot.launch;

import android.content.Context;

/**
 * Pairs a launcher with the context it should be used from; both fields are stored as given,
 * without null checks.
 */
public class ActivityLaunchRequest {

    public final ActivityLauncher launcher;
    public final Context context;

    public ActivityLaunchRequest(ActivityLauncher launcher, Context context) {
        this.launcher = launcher;
        this.context = context;
    }
}
