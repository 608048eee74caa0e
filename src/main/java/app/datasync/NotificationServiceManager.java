/*
 * Starts a service in the foreground form from API 26 and the plain form before that. It also
 * checks the foreground-service permission from API 28. Cleanup callbacks that hold a bound
 * service are kept in the connections list. On the close-background action, each callback removes
 * itself, unbinds its connection and stops its service. The app's launch activity is then opened
 * in a new task.
 */
package app.datasync;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

import androidx.core.content.ContextCompat;

import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;
import app.logging.core.PluginSettings;
import plot.core.TaskRunner;
import app.logging.core.Preferences;
import app.system.Notifier;
import app.util.AppStateListener;

import app.util.PlotUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NotificationServiceManager implements Callbacks, ReceiverRegistry {
  public final Context context;
  public final Notifier notifier;
  public final PluginSettings settings;
  public final TaskRunner taskRunner;
  public final Preferences preferences;
  public final AppStateListener lifecycleTracker;
  /**
   * This list is shared with the inner ServiceConnectionCleanup instances, which remove themselves
   * from it in onComplete.
   */
  public final List<Callback> connections = new LinkedList<>();
  public boolean started = false;

  public NotificationServiceManager(Context context, Notifier notifier,
      PluginSettings settings, TaskRunner taskRunner,
      Preferences preferences, AppStateListener lifecycleTracker) {
    this.context = context;
    this.notifier = notifier;
    this.taskRunner = taskRunner;
    this.settings = settings;
    this.preferences = preferences;
    this.lifecycleTracker = lifecycleTracker;
  }

  /**
   * A Binder that hands the bound Service to the client, which lets ServiceConnectionCleanup stop
   * it directly.
   */
  public static class ServiceBinder extends Binder {
    public final Service service;

    public ServiceBinder(Service service) {
      this.service = service;
    }
  }

  public final void startService(Intent intent) {
    ServiceStarter serviceStarter;
    // From API 26 the platform requires startForegroundService for a service that must keep
    // running. That service must then call startForeground itself.
    if (Build.VERSION.SDK_INT >= 26) {
      serviceStarter = new OreoServiceStarter();
    } else {
      serviceStarter = new LegacyServiceStarter();
    }
    serviceStarter.start(context, intent);
  }

  /**
   * Returns true below API 28, where this permission is not required. From API 28 it logs an error
   * and returns false when the permission is not granted.
   */
  public final boolean canStartForeground() {
    // Only check permission on Android P and later.
    if (Build.VERSION.SDK_INT < 28) {
      return true;
    }

    if (ContextCompat.checkSelfPermission(context, "android.permission.FOREGROUND_SERVICE")
        != PackageManager.PERMISSION_GRANTED) {
      PlotUtil.logError(context, "StickyNotification",
          "Cannot start foreground service. "
              + "Missing permission 'android.permission.FOREGROUND_SERVICE'.");
      return false;
    }

    return true;
  }

  @Override
  public Collection<String> getActions() {
    return Collections.singletonList("com.calravik.close-background");
  }

  @Override
  public void dispatch(Intent intent, BeaconCallback eventCallback) {
    if ("com.calravik.close-background".equals(intent.getAction())) {
      // Iterate over a copy: callbacks remove themselves from the list.
      List<Callback> callbacks = new LinkedList<>(connections);
      for (Callback callback : callbacks) {
        callback.onComplete();
      }

      // Shadows the field with a local that points to the same context.
      Context context = this.context;
      try {
        PackageManager pm = context.getPackageManager();
        // When the package has no launch activity this returns null, and nothing is opened.
        // NEW_TASK is needed because the start comes from a non-activity context.
        Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
          launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(launchIntent);
        }
      } catch (ActivityNotFoundException e) {
        PlotUtil.logError(this.context, "StickyNotification", "Failed to show main activity", e);
      }
    }
  }

  /**
   * The binder and connection are set by the code that binds the service. onComplete removes this
   * callback first, and it unbinds and stops the service only when both are set. Clearing
   * serviceBinder makes a second call do nothing beyond the remove.
   */
  public class ServiceConnectionCleanup implements Callback {
    public ServiceBinder serviceBinder;
    public ServiceConnection connection;

    @Override
    public void onComplete() {
      connections.remove(this);
      if (serviceBinder != null && connection != null) {
        context.unbindService(connection);
        // true also removes the foreground notification before the service stops itself.
        serviceBinder.service.stopForeground(true);
        serviceBinder.service.stopSelf();
        serviceBinder = null;
      }
    }
  }

  /**
   * Selected per API level by startService, so callers never branch on the version themselves.
   */
  public interface ServiceStarter {
    void start(Context context, Intent intent);
  }

  public class LegacyServiceStarter implements ServiceStarter {
    @Override public void start(Context context, Intent intent) {
      context.startService(intent);
    }
  }

  @TargetApi(26)
  public class OreoServiceStarter implements ServiceStarter {
    @Override public void start(Context context, Intent intent) {
      context.startForegroundService(intent);
    }
  }
}
