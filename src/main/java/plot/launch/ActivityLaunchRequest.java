/*
 * Builds an explicit ACTION_VIEW intent that carries the given URI to LandingPageActivity, then
 * hands it to the ActivityLauncher, which decides whether the app's launch activity is stacked
 * beneath it.
 */
package plot.launch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.LandingPageActivity;

public class ActivityLaunchRequest {

    public final ActivityLauncher launcher;
    public final Context context;

    public ActivityLaunchRequest(ActivityLauncher launcher, Context context) {
        this.launcher = launcher;
        this.context = context;
    }

    /** Opens a landing-page URL in the SDK's LandingPageActivity. */
    public void launch(Uri uri) {
        launcher.launch(new Intent(Intent.ACTION_VIEW, uri, context, LandingPageActivity.class));
    }
}
