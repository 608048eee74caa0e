/*
 * Creates the locationhistory table on a fresh install. On upgrade from a schema version below 2,
 * it drops and recreates the table, which discards its stored rows.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

public class LocationHistoryMigration implements Migration {
  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS locationhistory;");
    db.execSQL("CREATE TABLE locationhistory ( timestamp INTEGER, latitude REAL, longitude REAL, accuracy INTEGER);");
  }

  @Override
  public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
    // Databases already at version 2 or later keep their existing location rows.
    if (oldVersion < 2) {
      db.execSQL("DROP TABLE IF EXISTS locationhistory;");
      db.execSQL("CREATE TABLE locationhistory ( timestamp INTEGER, latitude REAL, longitude REAL, accuracy INTEGER);");
    }
  }
}
