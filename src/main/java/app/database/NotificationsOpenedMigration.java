/*
 * Creates the notifications_opened table, keyed by id, with an open time for each id. On upgrade
 * from a schema version below 6, it drops and recreates the table, which loses all recorded opens.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

public class NotificationsOpenedMigration implements Migration {

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS notifications_opened;");
    db.execSQL("CREATE TABLE notifications_opened (id VARCHAR (255) NOT NULL PRIMARY KEY, time INTEGER NOT NULL)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion < 6) {
      db.execSQL("DROP TABLE IF EXISTS notifications_opened;");
      db.execSQL("CREATE TABLE notifications_opened (id VARCHAR (255) NOT NULL PRIMARY KEY, time INTEGER NOT NULL)");
    }
  }
}
