/*
 * Writes notification status rows to notification_status and turns query rows back into
 * NotificationStatus objects. The constructor registers NotificationStatusSchema with the shared
 * DatabaseHelper. Inserting and reading both use the schema's fourteen-column order.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import app.logging.core.NotificationStatusStore;
import app.plot.model.NotificationStatus;
import app.plot.model.RegionType;
import app.util.Absent;
import app.util.Present;

public final class NotificationStatusRepository implements NotificationStatusStore {
	public final DatabaseHelper database;

	public NotificationStatusRepository(DatabaseHelper database) {
		this.database = database;
		NotificationStatusSchema migration = new NotificationStatusSchema();
		database.migrations.add(migration);
	}

	/**
	 * Columns and bound values must stay in the same order. Region type is stored as its label,
	 * coordinates as their string form; an absent region id or match range is stored as NULL.
	 */
	public void insertNotificationStatus(NotificationStatus notificationStatus){
		// Getting the database is inside the try, but only constraint violations are caught, so
		// other SQLite errors reach the caller.
		try{
			SQLiteDatabase database = this.database.getDatabase();
			database.execSQL("INSERT INTO notification_status (" +
							"id, " +
							"geofence_name, " +
							"distance, " +
							"type, " +
							"message, " +
							"region_id, " +
							"campaign_id, " +
							"experiment_id, " +
							"trigger_type, " +
							"reason, " +
							"is_latest_match_run, " +
							"match_range, " +
							"latitude, " +
							"longitude) " +
							"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[]{ notificationStatus.id, notificationStatus.geofenceName,
								notificationStatus.distance, notificationStatus.regionType.label,
								notificationStatus.message, notificationStatus.regionId.orElse(null), notificationStatus.campaignId,
								notificationStatus.experimentId, notificationStatus.triggerType, notificationStatus.reason,
								notificationStatus.matchRun, notificationStatus.matchRange.orElse(null),
								notificationStatus.latitude.toString(), notificationStatus.longitude.toString() }
			);
		}catch(SQLiteConstraintException ex){
			//do nothing if insert fails due to id/match_run (primary key) conflict.
		}
	}

	/**
	 * Columns are read by position, so the cursor must select id, geofence_name, distance, type,
	 * message, region_id, campaign_id, experiment_id, trigger_type, reason, is_latest_match_run,
	 * match_range, latitude and longitude, in that order.
	 */
	public NotificationStatus readNotificationStatus(Cursor cursor) {
		// A NULL region_id or match_range becomes Absent, mirroring the orElse(null) used on
		// insert. Latitude and longitude come back as the strings written by toString.
		return new NotificationStatus(
				cursor.getString(0),
				cursor.getString(1),
				cursor.getInt(2),
				RegionType.fromName(cursor.getString(3)),
				cursor.getString(4),
				cursor.isNull(5) ? Absent.INSTANCE : new Present<String>(cursor.getString(5)),
				cursor.getString(6),
				cursor.getString(7),
				cursor.getString(8),
				cursor.getString(9),
				cursor.getInt(10),
				cursor.isNull(11) ? Absent.INSTANCE : new Present<Integer>(cursor.getInt(11)),
				cursor.getString(12),
				cursor.getString(13)
		);

	}
}
