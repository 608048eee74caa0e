/*
 * Contract for one table's schema creation and version-upgrade steps.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

public abstract interface Migration
{
  public abstract void onCreate(SQLiteDatabase db);
  
  public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
