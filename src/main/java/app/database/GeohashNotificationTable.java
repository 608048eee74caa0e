/*
 * Holds a compiled insert statement that links geohash ids to notification ids in the
 * geohash_notification table.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class GeohashNotificationTable
  extends TableStore
{
  public final SQLiteStatement insertStatement;
  
  public GeohashNotificationTable(SQLiteDatabase db)
  {
    super(db);
    // Bind index 1 takes the geohash id and index 2 takes the notification id.
    this.insertStatement = db.compileStatement("INSERT INTO geohash_notification(geohashid, notificationid) VALUES (?, ?)");
  }
  
  @Override
  public String tableName() {
    return "geohash_notification";
  }
}
