/*
 * Turns a reported location mode into a map of heartbeat values and passes it to the terminal
 * callback. The map holds notification opt-in, location opt-in and the app standby bucket, each as
 * a string.
 */
package app.matching;

import android.app.usage.UsageStatsManager;
import android.os.Build;

import plot.location.LocationMode;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;
import app.util.ResultCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class HeartbeatCallback implements ResultCallback {

    public final ResultCallback terminalCallback;

    public final HeartbeatReporter reporter;

    public HeartbeatCallback(HeartbeatReporter heartbeatReporter, ResultCallback terminalCallback) {
        this.reporter = heartbeatReporter;
        this.terminalCallback = terminalCallback;
    }

    @Override
    public void onResult(Object data) {
        LocationMode locationMode = (LocationMode) data;
        HashMap map = new HashMap();
        Optional notificationsEnabled;
        try {
            // Any exception while asking the notification manager leaves the value Absent,
            // reported as "undefined".
            notificationsEnabled = new Present(this.reporter.notificationManager.areNotificationsEnabled());
        } catch (Exception e) {
            notificationsEnabled = Absent.INSTANCE;
        }

        // Maps to "yes", "no" or "undefined".
        map.put("notification_optin", notificationsEnabled.isAbsent() ? "undefined" :
            ((boolean) notificationsEnabled.get()) ? "yes" : "no");
        map.put("location_optin", locationMode.value);

        // Stays -1 below API 28 (Android P) or when the reflective call fails.
        int bucketId = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // "usagestats" is the system service name for UsageStatsManager.
            UsageStatsManager mgr = (UsageStatsManager) this.reporter.context.getSystemService("usagestats");

            try {
                // Looks up the bucket getter by reflection and unboxes its Integer result; the
                // three caught failures leave the bucket at -1.
                Method getAppStandbyBucket = UsageStatsManager.class.getDeclaredMethod("getAppStandbyBucket");
                bucketId = (int) getAppStandbyBucket.invoke(mgr);
            } catch (IllegalAccessException e) {
                e.getMessage();
            } catch (InvocationTargetException e) {
                e.getMessage();
            } catch (NoSuchMethodException e) {
                e.getMessage();
            }
        }

        // Stored as text, for example "-1" when the bucket is unknown.
        map.put("app_current_bucket", String.valueOf(bucketId));
        this.terminalCallback.onResult(map);
    }
}
