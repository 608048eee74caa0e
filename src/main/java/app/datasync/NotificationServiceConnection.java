/*
 * ServiceConnection that puts the bound notification service in the foreground with a close
 * action. On connect it records the binder and itself in the shared cleanup object. It then builds
 * a broadcast PendingIntent that targets PlotBroadcastHandler with the close-background action and
 * calls startForeground with the resulting notification. Errors are logged, not rethrown.
 */
package app.datasync;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.util.PlotUtil;
import com.calravik.retail.android.PlotBroadcastHandler;

import app.system.StickyNotificationManager;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;

public class NotificationServiceConnection implements ServiceConnection {

    public final NotificationServiceManager owner;
    public final NotificationServiceManager.ServiceConnectionCleanup cleanup;
    public final String tag;
    public final Optional payload;

    public NotificationServiceConnection(NotificationServiceManager owner, NotificationServiceManager.ServiceConnectionCleanup cleanup, String tag, Optional payload) {
        this.owner = owner;
        this.cleanup = cleanup;
        this.tag = tag;
        this.payload = payload;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        try {
            NotificationServiceManager.ServiceBinder closeService = (NotificationServiceManager.ServiceBinder)serviceBinder;
            // The binder and this connection are stored on the cleanup object before the
            // notification is built. A later failure in building or startForeground still leaves
            // both reachable from cleanup.
            this.cleanup.serviceBinder = closeService;
            this.cleanup.connection = this;

            // The intent is explicit, naming PlotBroadcastHandler as its component, and setPackage
            // also limits it to this app's package.
            Intent closeIntent = new Intent("com.calravik.close-background", null, this.owner.context, PlotBroadcastHandler.class);
            closeIntent.setPackage(this.owner.context.getPackageName());
            // Request code 1009 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
            // its extras on every connect; it is only sent, so immutable (Android 12+).
            Notification notification = ((StickyNotificationManager) this.owner.notifier).buildNotification(Absent.INSTANCE, new Present(PendingIntent.getBroadcast(((StickyNotificationManager) this.owner.notifier).contextProvider.context, 1009, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)), tag, payload);
            // Notification id 10002 differs from the 10001 that EmulatorConnection uses, so the
            // two foreground notifications do not replace each other.
            closeService.service.startForeground(10002, notification);
        } catch (Exception e) {
            // As in EmulatorConnection, every Exception is caught and logged, including a
            // ClassCastException from a binder of another type.
            PlotUtil.logError(this.owner.context, "StickyNotification", "Failed to handle onServiceConnected for background process", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
