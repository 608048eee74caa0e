/*
 * Reads every row of the geohash table and turns each value and version pair into a GeoRegion. The
 * cursor is closed on every return path.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.plot.model.GeoRegion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class GeohashReader
{
  public final DatabaseHelper database;
  
  public GeohashReader(DatabaseHelper database)
  {
    this.database = database;
  }
  
  public Collection<GeoRegion> getGeohashes()
  {
    SQLiteDatabase db = this.database.getDatabase();
    
    String[] queryColumns = { "value", "version" };
    
    // Passing null for the selection, grouping and order returns all rows in no guaranteed order.
    Cursor c = db.query("geohash", queryColumns, null, null, null, null, null);
    try
    {
      List<GeoRegion> regions;
      // When the table is empty, the shared empty list is returned instead of a new ArrayList, so
      // callers must not add to the result.
      if (!c.moveToFirst()) {
        return Collections.emptyList();
      }
      regions = new ArrayList();
      do
      {
        // Column indexes 0 and 1 follow the order of queryColumns.
        String geohash = c.getString(0);
        long version = c.getLong(1);
        regions.add(new GeoRegion(geohash, version));
      } while (c.moveToNext());
      return regions;
    }
    finally
    {
      c.close();
    }
  }
}
