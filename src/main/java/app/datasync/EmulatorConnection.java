/*
 * ServiceConnection that, once the bound service connects, puts that service in the foreground. It
 * shows a notification titled with the app label and a fixed battery-usage text, and passes the
 * stored action to the notification builder. Failures are logged, not rethrown, and disconnection
 * does nothing.
 */
package app.datasync;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.util.PlotUtil;

import app.system.StickyNotificationManager;
import app.util.Absent;
import app.util.Optional;

public class EmulatorConnection implements ServiceConnection {

    public final NotificationServiceManager service;
    public final Optional action;

    public EmulatorConnection(NotificationServiceManager service, Optional action) {
        this.service = service;
        this.action = action;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        try {
            // The binder is cast to NotificationServiceManager.ServiceBinder. Any other binder
            // type throws ClassCastException, which the catch below logs.
            Notification notification = ((StickyNotificationManager) service.notifier).buildNotification(((StickyNotificationManager) service.notifier).getAppLabel(), Absent.INSTANCE, "You are using a emulator test (uses more battery)", action);
            ((NotificationServiceManager.ServiceBinder)serviceBinder).service.startForeground(10001, notification);

        } catch (Exception e) {
            // The catch takes every Exception, so a failed build or startForeground leaves the
            // service unpromoted without crashing the caller.
            PlotUtil.logError(this.service.context, "StickyNotification", "Failed to handle onServiceConnected for emulator testing", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
