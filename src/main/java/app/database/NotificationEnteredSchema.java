/*
 * Creates three tables keyed by notification id. notification_entered and user_has_to_leave hold a
 * region type, and notification_dwelling also holds an expiry stored as text. A fresh install
 * drops and recreates all three. An upgrade from below version 24 first drops five other
 * notification tables and then does the same.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

public class NotificationEnteredSchema implements Migration {
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Dropping first means running onCreate on an existing database leaves all three tables
		// empty instead of failing on CREATE TABLE.
		database.execSQL("DROP TABLE IF EXISTS notification_entered;");
		database.execSQL("DROP TABLE IF EXISTS user_has_to_leave;");
		database.execSQL("DROP TABLE IF EXISTS notification_dwelling;");
		database.execSQL("CREATE TABLE notification_entered ( " +
				"notification_id TEXT PRIMARY KEY NOT NULL, " +
				"region_type INT NOT NULL" +
				");");
		database.execSQL("CREATE TABLE user_has_to_leave ( " +
				"notification_id TEXT PRIMARY KEY NOT NULL, " +
				"region_type INT NOT NULL" +
				");");
		database.execSQL("CREATE TABLE notification_dwelling ( " +
				"notification_id TEXT PRIMARY KEY NOT NULL, " +
				"expires TEXT, " +
				"region_type INT NOT NULL" +
				");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (oldVersion < 24) {
			database.execSQL("DROP TABLE IF EXISTS notifications_timespans;");
			database.execSQL("DROP TABLE IF EXISTS notification_cooldown_groups;");
			database.execSQL("DROP TABLE IF EXISTS notification_segmentation_ids;");
			database.execSQL("DROP TABLE IF EXISTS notification_segmentation_history;");
			database.execSQL("DROP TABLE IF EXISTS notification_segmentation_properties;");
			// Databases older than version 24 drop the obsolete tables and get the new ones as on a fresh install
			onCreate(database);
		}
	}
}
