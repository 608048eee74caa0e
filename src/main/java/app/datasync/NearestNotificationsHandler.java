/*
 * The nearest-list action begins a "BasicTriggerInformation" log event and requests a location
 * with a NearestNotificationsCallback. That callback loads regions and calls back into
 * collectNotifications and broadcastList on this handler. The sent-list actions read the sent
 * tables ordered by date_sent and broadcast the mapped rows. The clear actions empty a table and
 * broadcast nothing. The public fields are the state the callback reads.
 */
package app.datasync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;

import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;
import app.database.CursorRow;
import app.database.NotificationStore;
import app.database.RegionStateStore;
import app.database.SentNotificationDao;
import plot.location.LocationRequester;
import app.plot.model.Region;
import app.logging.core.Preferences;
import app.logging.core.SentNotificationStore;
import app.util.Absent;
import app.util.GeotriggerFactorySource;
import app.util.NotificationFactorySource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Handles debug actions that list the nearest notifications and geotriggers, list the sent ones,
 * or clear the sent ones. Lists are broadcast back to the app's own package.
 */
public class NearestNotificationsHandler implements ReceiverRegistry {

  public final Context context;
  public final NotificationStore triggerStore;
  public final Preferences preferences;
  public final NotificationFactorySource notificationFilter;
  public final GeotriggerFactorySource geotriggerFilter;
  public final SentNotificationStore sentStore;
  public final LocationRequester locationRequester;
  public final RegionStateStore regionStore;

  public NearestNotificationsHandler(Context context,
      NotificationStore triggerStore, Preferences preferences,
      NotificationFactorySource notificationFilter,
      GeotriggerFactorySource geotriggerFilter, SentNotificationStore sentStore,
      LocationRequester locationRequester, RegionStateStore regionStore) {
    this.context = context;
    this.triggerStore = triggerStore;
    this.preferences = preferences;
    this.notificationFilter = notificationFilter;
    this.geotriggerFilter = geotriggerFilter;
    this.sentStore = sentStore;
    this.locationRequester = locationRequester;
    this.regionStore = regionStore;
  }

  /**
   * Each region is converted by the geotrigger factory when its geotrigger flag is set, otherwise
   * by the notification factory with the icon and colour. Results are appended in input order, so
   * the output grows by exactly the input size.
   */
  public static void collectNotifications(NearestNotificationsHandler handler,
      Collection<Region> allNotifications, Collection<Parcelable> output,
      int smallIconId, int colorId) {
    for (Region n : allNotifications) {
      Parcelable r;
      if (n.geotrigger) {
        r = handler.geotriggerFilter.create(n, null);
      } else {
        r = handler.notificationFilter.create(n, null,
            smallIconId, colorId);
      }
      output.add(r);
    }
  }

  /**
   * setPackage limits delivery to receivers in this app's own package. Empty lists are still sent
   * under the "value" extra.
   */
  public final void broadcastList(ArrayList<? extends Parcelable> list, String listResponse) {
    Intent intent = new Intent(listResponse);
    intent.setPackage(context.getPackageName());
    intent.putParcelableArrayListExtra("value", list);
    context.sendBroadcast(intent);
  }

  @Override
  public Collection<String> getActions() {
    return Arrays.asList("com.calravik.internal.list_nearest_notifications",
        "com.calravik.internal.list_sent_notifications",
        "com.calravik.internal.list_sent_geotriggers",
        "com.calravik.internal.clear_sent_notifications",
        "com.calravik.internal.clear_sent_geotriggers");
  }

  @Override
  public void dispatch(Intent intent, BeaconCallback eventLogger) {
    String action = intent.getAction();
    // The log event is begun here but ended by the callback's finally block once the location
    // arrives.
    if ("com.calravik.internal.list_nearest_notifications".equals(action)) {
      // lists the notifications and geotriggers nearest to the current location
      eventLogger.begin("BasicTriggerInformation");
      locationRequester.requestLocation(new NearestNotificationsCallback(this, eventLogger),
          Absent.INSTANCE);
    } else if ("com.calravik.internal.list_sent_notifications".equals(action)) {
      // This branch requires sentStore to be a SentNotificationDao, because it reaches into its
      // helper's database directly.
      SQLiteDatabase db = ((SentNotificationDao) sentStore).openHelper.getDatabase();
      ArrayList notifications;
      try {
        // Rows come back ordered by date_sent ascending. The cursor is closed in finally even if
        // mapping a row throws.
        Cursor c = db.query("notification_sent", SentNotificationDao.notificationColumns, null,
            null, null, null, "date_sent");
        try {
          notifications = new CursorRow(SentNotificationDao.notificationColumns,
              c).toList(new SentNotificationDao.NotificationRowMapper());
        } finally {
          c.close();
        }
      } catch (Exception e) {
        e.getMessage();
        notifications = new ArrayList<>(0);
      }
      broadcastList(notifications,
          "com.calravik.internal.list_sent_notifications_response");
    } else if ("com.calravik.internal.list_sent_geotriggers".equals(action)) {
      // This mirrors the notification branch, using the geotrigger table, columns and row mapper.
      SQLiteDatabase db = ((SentNotificationDao) sentStore).openHelper.getDatabase();
      ArrayList geotriggers;
      try {
        Cursor c = db
            .query("geotrigger_sent", SentNotificationDao.geotriggerColumns, null, null, null,
                null, "date_sent");
        try {
          geotriggers = new CursorRow(SentNotificationDao.geotriggerColumns,
              c).toList(new SentNotificationDao.GeotriggerRowMapper());
        } finally {
          c.close();
        }
      } catch (Exception e) {
        e.getMessage();
        geotriggers = new ArrayList<>(0);
      }
      broadcastList(geotriggers,
          "com.calravik.internal.list_sent_geotriggers_response");
    } else if ("com.calravik.internal.clear_sent_notifications".equals(action)) {
      ((SentNotificationDao) sentStore).clearTable("notification_sent");
    } else if ("com.calravik.internal.clear_sent_geotriggers".equals(action)) {
      ((SentNotificationDao) sentStore).clearTable("geotrigger_sent");
    }
  }
}
