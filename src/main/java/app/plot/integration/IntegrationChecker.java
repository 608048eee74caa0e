/*
 * Checks at runtime that the host app's manifest is set up for the location library, and reports
 * the first problem it finds. verify runs the checks in order: permissions and the boot receiver
 * when checkBootReceiver is set, then the landing page activity, then the receiver count for the
 * notification-open action, and finally that the background service is not declared. Each check
 * signals failure with IntegrationException. verify catches it and turns it into two error log
 * lines, tagged with the app's label, and a long Toast. Other exceptions pass through to the
 * caller.
 */
package app.plot.integration;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import app.util.PlotUtil;
import com.calravik.retail.android.LandingPageActivity;
import com.calravik.retail.android.PlotBootReceiver;

import util.text.StringUtil;

public class IntegrationChecker {
    public final PackageManager packageManager;
    public final boolean checkBootReceiver;
    public final Context context;

    public IntegrationChecker(Context context, boolean checkBootReceiver) {
        this.context = context;
        this.checkBootReceiver = checkBootReceiver;
        packageManager = context.getPackageManager();
    }

    public final void checkPermissions() {
        String[] requiredPermissions;
        // From API 23 on, fine location is granted at runtime, so checkPermission could report it
        // denied even when it is declared; the newer list leaves it out.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requiredPermissions = new String[]{"android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.INTERNET", "android.permission.ACCESS_FINE_LOCATION", "android.permission.WAKE_LOCK"};
        } else {
            requiredPermissions = new String[]{"android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.INTERNET", "android.permission.WAKE_LOCK"};
        }
        for (String permission : requiredPermissions) {
            // Stops at the first missing permission, so the message names only one even if several
            // are absent.
            if (packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                throw new IntegrationException(StringUtil.concat("Permission '", permission, "' not defined"));
            }
        }
    }

    public final void checkServiceNotRegistered() {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES);
            // pi.services is null when the manifest declares no services.
            if (pi.services == null) {
                return;
            }
            for (ServiceInfo serviceInfo : pi.services) {
                // Substring match, so any declared service whose name contains this class name
                // fails the check.
                if (serviceInfo.name.contains("com.calravik.retail.android.PlotBackgroundService")) {
                    throw new IntegrationException("Service " + "com.calravik.retail.android.PlotBackgroundService" + " must not be registered in the manifest");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only printed, and the check then passes.
            e.printStackTrace();
        }
    }

    public void verify() {
        try {
            if (checkBootReceiver) {
                /*
                 * Check required permissions and the boot receiver
                 */
                checkPermissions();
                // setClass makes the intent explicit, so the query looks only for this receiver
                // class; an empty result means no matching receiver is declared.
                Intent intent = new Intent("android.intent.action.BOOT_COMPLETED");
                intent.addCategory("android.intent.category.HOME");
                intent.setClass(context, PlotBootReceiver.class);
                if (packageManager.queryBroadcastReceivers(intent, 0).isEmpty()) {
                    throw new IntegrationException("Unable to find PlotBootReceiver, Plot won't automatically start after reboot");
                }
            }
            /*
             * Check for correctly set up LandingPageActivity
             */
            try {
                ComponentName c = new ComponentName(context, LandingPageActivity.class);
                // getActivityInfo throws NameNotFoundException when the activity is not declared;
                // the returned info is not used.
                packageManager.getActivityInfo(c, 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IntegrationException("Activity com.calravik.retail.android.LandingPageActivity isn't registered in manifest");
            }
            /*
             * Check there aren't two receivers for Intent 'plot.OpenNotification'
             */
            if (PlotUtil.countOpenReceivers(context) > 1) {
                // Reached only with two or more receivers; zero receivers pass. The message uses
                // the package-scoped action name.
                String action = PlotUtil.packageScopedName(context, "plot.OpenNotification");
                throw new IntegrationException("More than one receiver for Intent '" + action + "'");
            }
            /*
             * Check PlotBackgroundService isn't registered in manifest
             */
            checkServiceNotRegistered();
        } catch (IntegrationException e) {
            // Everything from here on only reports the failure; verify does not rethrow, so the
            // app keeps running after an integration error.
            String errors = e.getMessage();
            StringBuilder logTagBuilder = StringUtil.newBuilder("");
            String packageName = context.getPackageName();
            try {
                // The log tag prefers the app's visible label and falls back to the package name
                // when the label is null or the lookup throws.
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
                CharSequence label = context.getPackageManager().getApplicationLabel(ai);
                packageName = label == null ? packageName : label.toString();
            } catch (Exception ignored) {
            }
            String logTag = logTagBuilder.append(packageName).toString();
            Log.e(logTag,
                    "Not all steps that are mentioned in the integration manual are completed. Please consult our documentation at https://www.sdk-docs.example/app-library-documentation-latest/");
            Log.e(logTag, "Error message: " + errors);
            // Showing a Toast needs a thread with a Looper, so verify should run on the main
            // thread whenever a check can fail.
            Toast.makeText(context, "Plot integration error:\n" + errors, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unchecked, so the check methods can throw it without declaring it; verify is the only place
     * here that catches it.
     */
    public static class IntegrationException extends RuntimeException {
        public IntegrationException(String s) {
            super(s);
        }
    }
}
