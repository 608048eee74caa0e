/*
 * Reads the most recently stored location fixes from the locationhistory table and returns them
 * oldest first. The constructor rejects a null database or clock and registers
 * LocationHistoryMigration with the shared DatabaseHelper.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import app.system.UtcClock;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class LocationHistory {
	public final DatabaseHelper database;
	public final UtcClock clock;
	public final int scale, offset;

	public LocationHistory(DatabaseHelper database, UtcClock clock, int scale, int offset) {
		if (database == null) {
			// throw null raises a NullPointerException, so construction fails at once.
			throw null;
		}

		if (clock == null) {
			throw null;
		}

		this.database = database;
		this.clock = clock;
		this.scale = scale;
		this.offset = offset;

		LocationHistoryMigration migration = new LocationHistoryMigration();
		database.migrations.add(migration);
	}

	public List<Location> getRecentLocations(int limit) {
		SQLiteDatabase database = this.database.getDatabase();
		List<Location> results = new LinkedList<>();

		// Descending rowid selects the last inserted rows, not the latest timestamps. For example,
		// with limit 3 and rowids 1 to 10, rows 10, 9 and 8 are read.
		String orderByDescending = "rowid DESC";
		String limitAsString = String.valueOf(limit);
		//noinspection ConstantConditions
		Cursor cursor = database.query("locationhistory",
				new String[]{"timestamp", "latitude", "longitude", "accuracy"}, null, null, null, null,
				orderByDescending, limitAsString);
		try {
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					// Each row becomes a Location with provider "SQLite", with only its time,
					// coordinates and accuracy set.
					Location nextLocation = new Location("SQLite");
					nextLocation.setTime(cursor.getLong(0));
					nextLocation.setLatitude(cursor.getDouble(1));
					nextLocation.setLongitude(cursor.getDouble(2));
					nextLocation.setAccuracy(cursor.getFloat(3));
					results.add(nextLocation);
					cursor.moveToNext();
				}
			}
			// Reversing puts the newest-first result back in insertion order, so the example above
			// returns rows 8, 9 and 10.
			Collections.reverse(results);
		} finally {
			cursor.close();
		}

		return results;
	}

}
