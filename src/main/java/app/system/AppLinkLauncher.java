/*
 * Opens a URL through an ACTION_VIEW intent, optionally pinned to one package, and hands it to the
 * ActivityLauncher only when some activity can resolve it; the boolean result reports whether it
 * was handed over.
 */
package app.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.util.PlotUtil;

import plot.launch.ActivityLauncher;

public class AppLinkLauncher {
    public final Context context;
    public final ActivityLauncher handler;

    public AppLinkLauncher(Context context, ActivityLauncher handler) {
        this.context = context;
        this.handler = handler;
    }

    public final Intent buildViewIntent(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        return intent;
    }

    public final boolean launch(Intent intent) {
        // Returns false without launching when no installed activity handles the intent.
        if (intent.resolveActivity(this.context.getPackageManager()) == null) {
            return false;
        }
        this.handler.launch(intent);
        return true;
    }

    public final boolean openAppLink(String url, String packageName) {
        try {
            Intent intent = buildViewIntent(url);
            if (packageName != null) {
                intent.setPackage(packageName);
            }
            return launch(intent);
        } catch (Exception e) {
            PlotUtil.logError(this.context, "SystemApplinkDao", "Failed to deliver AndroidAppUrl Intent", e);
            return false;
        }
    }

    /** Opens an app-link notification's URL with whichever app handles it. */
    public final boolean processAction(String url) {
        return openAppLink(url, null);
    }
}
