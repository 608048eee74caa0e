/*
 * Reports the app's name and version, the cross-platform framework it runs on, and the device
 * maker and model, filling in placeholder strings whenever a lookup fails or returns null.
 * Framework name and version are found by probing for classes through reflection, and a later
 * match replaces an earlier one. A static helper finds the one broadcast receiver in this package
 * that handles a package-scoped action.
 */
package app.system;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import app.logging.core.DeviceInfo;
import app.plot.model.PlotContext;
import app.util.Absent;
import app.util.Optional;
import util.text.StringUtil;

import app.util.PlotUtil;

import java.util.List;

public class AppInfoProvider implements DeviceInfo {
    public final Context context;

    public AppInfoProvider(Context context) {
        this.context = context;
    }

    public String getAppName() {
        String packageName = this.context.getPackageName();
        try {
            ApplicationInfo applicationInfo = this.context.getPackageManager().getApplicationInfo(packageName, 0);
            CharSequence applicationLabel = this.context.getPackageManager().getApplicationLabel(applicationInfo);
            if (applicationLabel != null) {
                return applicationLabel.toString();
            }
        } catch (Exception unused) {
        }
        // Reached when the package manager lookup throws or the label is null, giving for example
        // "unknown: com.example.app".
        return StringUtil.concat("unknown: ", packageName);
    }

    public String getAppVersion() {
        try {
            String versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "unknown";
        } catch (Exception unused) {
            return "unknown";
        }
    }

    /**
     * Checks run in order and each hit replaces the last, so Xamarin wins over Appcelerator, which
     * wins over Cordova; if both Cordova and Titanium classes load, the result is "appcelerator".
     */
    public String getFrameworkName() {
        String framework = "native";
        try {
            Class.forName("org.apache.cordova.CordovaActivity");
            framework = "cordova";
        } catch (Exception unused) {
        }
        try {
            Class.forName("org.appcelerator.titanium.TiActivity");
            framework = "appcelerator";
        } catch (Exception unused) {
        }
        try {
            Class.forName("mono.android.Runtime");
            return "xamarin";
        } catch (Exception unused) {
            return framework;
        }
    }

    public String getFrameworkVersion() {
        // Stays empty when no framework version can be read and the Mono runtime is absent.
        String version = "";
        try {
            Class<?> cordovaWebView = Class.forName("org.apache.cordova.CordovaWebView");
            // The field is static, so the object passed to get is ignored.
            version = (String) cordovaWebView.getField("CORDOVA_VERSION").get(cordovaWebView);
        } catch (Throwable unused) {
        }
        try {
            Class<?> titaniumModule = Class.forName("ti.modules.titanium.TitaniumModule");
            version = (String) titaniumModule.getMethod("getVersion").invoke(titaniumModule.newInstance());
        } catch (Throwable unused) {
        }
        try {
            Class.forName("mono.android.Runtime");
            return "unknown mono version";
        } catch (Throwable unused) {
            return version;
        }
    }

    public String getManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        return manufacturer != null ? manufacturer : "unknown";
    }

    public String getModel() {
        String model = Build.MODEL;
        if (model == null) {
            return "unknown";
        }
        String manufacturer = getManufacturer();
        // Strips a repeated maker prefix: MODEL "Samsung SM-G900" with MANUFACTURER "Samsung"
        // gives "SM-G900". The match is case-sensitive.
        return model.startsWith(manufacturer) ? model.substring(manufacturer.length()).trim() : model;
    }

    public static Optional<Class<?>> resolveReceiver(String action, Optional<PlotContext> logContext, Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(PlotUtil.packageScopedName(context, action));
        // Limiting the intent to this package keeps other apps' receivers out of the result.
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> queryBroadcastReceivers = packageManager.queryBroadcastReceivers(intent, 0);
        try {
            Class<?> found = null;
            for (ResolveInfo resolveInfo : queryBroadcastReceivers) {
                // The class is loaded before the duplicate check, so a second receiver whose class
                // cannot load ends in the ClassNotFoundException branch, not the warning.
                Class<?> receiverClass = Class.forName(resolveInfo.activityInfo.name);
                // Only a single match is accepted; finding a second one logs a warning and returns
                // Absent.
                if (found != null) {
                    PlotUtil.logDebug(context, logContext, "SystemPhoneStateDao", "Warning: Multiple receivers for '%s' registered.", action);
                    return Absent.INSTANCE;
                }
                found = receiverClass;
            }
            // With no matching receivers, found is still null when it reaches fromNullable.
            return PlotUtil.fromNullable(found);
        } catch (ClassNotFoundException e) {
            PlotUtil.logError(context, "SystemPhoneStateDao", "ClassNotFoundException", e);
            return Absent.INSTANCE;
        }
    }
}
