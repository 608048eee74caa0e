/*
 * Records when each notification id was opened and answers whether an open falls within a
 * configured interval of a given moment. Its table migration is added to the helper's list in the
 * constructor.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

import app.logging.core.OpenedNotifications;

public final class NotificationsOpenedStore
  implements OpenedNotifications
{
  public final DatabaseHelper database;
  public final long intervalMillis;
  
  public NotificationsOpenedStore(DatabaseHelper database, long intervalSeconds)
  {
    this.database = database;
    // Converts seconds to milliseconds to match Date.getTime, so 3600 becomes 3,600,000.
    this.intervalMillis = (intervalSeconds * 1000L);
    
    NotificationsOpenedMigration migration = new NotificationsOpenedMigration();
    database.migrations.add(migration);
  }

  /**
   * True when the notification was marked opened less than the interval before the given time.
   */
  public boolean isRecentlyOpened(String id, Date now)
  {
    Cursor cursor = database.getDatabase().rawQuery("SELECT time FROM notifications_opened WHERE id = ?", new String[] { id });
    try
    {
      // With no row for the id, the result is false. Example: opened at 1,000,000, now 1,500,000
      // and an interval of 600,000 give a gap of 500,000, which is under the interval, so the
      // result is true.
      return cursor.moveToFirst() && now.getTime() - cursor.getLong(0) < intervalMillis;
    }
    finally
    {
      cursor.close();
    }
  }

  public void markOpened(String id, Date time)
  {
    ContentValues values = new ContentValues();
    values.put("id", id);
    values.put("time", time.getTime());
    // Because id is the primary key, replace overwrites any earlier time for the same id.
    database.getDatabase().replace("notifications_opened", null, values);
  }
}
