/*
 * Creates the contextual_page table, dropping any earlier copy first. This happens on a fresh
 * install and on an upgrade from a schema version below 29, and existing rows are lost in both
 * cases.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

public final class ContextualPageSchema implements Migration {
	@Override
	public void onCreate(SQLiteDatabase database) {
			database.execSQL("DROP TABLE IF EXISTS contextual_page;");
			database.execSQL("CREATE TABLE IF NOT EXISTS contextual_page ("+
				"data TEXT NOT NULL, region_type TEXT NOT NULL, timestamp INTEGER, notification_id TEXT, match_payload TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Databases already at version 29 or later keep their table and rows.
		if (oldVersion < 29) {
			database.execSQL("DROP TABLE IF EXISTS contextual_page;");
			database.execSQL("CREATE TABLE IF NOT EXISTS contextual_page ("+
				"data TEXT NOT NULL, region_type TEXT NOT NULL, timestamp INTEGER, notification_id TEXT, match_payload TEXT)");
		}
	}
}
