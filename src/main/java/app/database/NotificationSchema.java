package app.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates the notification table (one row per geofence, beacon or external region of a campaign);
 * databases older than version 24 get it recreated empty, like the campaign table it references.
 */
public final class NotificationSchema implements Migration {

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS notification;");
        // opening_hours_mon to opening_hours_sun hold Monday to Sunday, NULL for no entry. ON
        // DELETE Cascade takes effect only while SQLite foreign keys are enabled on the
        // connection.
        db.execSQL("CREATE TABLE IF NOT EXISTS notification (id INTEGER NOT NULL PRIMARY KEY, campaignid integer(6) NOT NULL, geofence_id varchar(32), latitude real, longitude real, match_range integer, match_range_lat real, match_range_long real, offered integer(1), delete_after_match integer(1), opening_hours_mon integer, opening_hours_tue integer, opening_hours_wed integer, opening_hours_thu integer, opening_hours_fri integer, opening_hours_sat integer, opening_hours_sun integer, beacon_uuid varchar(36), beacon_major_id integer, beacon_minor_id integer, region_label varchar(255), is_polygon integer(1) NOT NULL DEFAULT 0, is_external_region integer(1) NOT NULL DEFAULT 0, FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // Every stored notification is lost on an upgrade from before version 24.
        if (from < 24) {
            onCreate(db);
        }
    }
}
