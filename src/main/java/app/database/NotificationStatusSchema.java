/*
 * Defines notification_status, with one row per notification id and is_latest_match_run value,
 * holding the geofence, campaign and match details. The table is dropped and recreated empty on a
 * fresh install and on an upgrade from below version 24. Later versions keep their rows.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

public final class NotificationStatusSchema implements Migration {
	@Override
	public void onCreate(SQLiteDatabase database){
		database.execSQL("DROP TABLE IF EXISTS notification_status;");
		// Because of the composite primary key, a second insert with the same id and match-run
		// value raises a constraint error. The repository ignores that error, so the first row
		// stays.
		database.execSQL("CREATE TABLE IF NOT EXISTS notification_status(" +
				"id TEXT NOT NULL, " +
				"geofence_name TEXT NOT NULL, " +
				"distance INTEGER NOT NULL, " +
				"type TEXT NOT NULL, " +
				"message TEXT , " +
				"region_id TEXT, " +
				"campaign_id TEXT NOT NULL, " +
				"experiment_id TEXT, " +
				"trigger_type TEXT , " +
				"reason TEXT," +
				"is_latest_match_run INTEGER NOT NULL," +
				"match_range INTEGER, " +
				"latitude TEXT NOT NULL, " +
				"longitude TEXT NOT NULL, " +
				"PRIMARY KEY (id, is_latest_match_run) ) ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if(oldVersion < 24){
			database.execSQL("DROP TABLE IF EXISTS notification_status;");
			database.execSQL("CREATE TABLE IF NOT EXISTS notification_status(" +
					"id TEXT NOT NULL, " +
					"geofence_name TEXT NOT NULL, " +
					"distance INTEGER NOT NULL, " +
					"type TEXT NOT NULL, " +
					"message TEXT , " +
					"region_id TEXT, " +
					"campaign_id TEXT NOT NULL, " +
					"experiment_id TEXT, " +
					"trigger_type TEXT , " +
					"reason TEXT," +
					"is_latest_match_run INTEGER NOT NULL," +
					"match_range INTEGER, " +
					"latitude TEXT NOT NULL, " +
					"longitude TEXT NOT NULL, " +
					"PRIMARY KEY (id, is_latest_match_run) ) ");
		}
	}
}
