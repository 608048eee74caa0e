/*
 * Defines the notification_sent and geotrigger_sent tables that SentNotificationDao reads and
 * writes. onCreate drops and recreates both empty. onUpgrade runs two steps in order, so an
 * upgrade from below 17 recreates both tables empty and then also runs the version-26 rebuild,
 * which then copies no rows. That rebuild creates each table under a _tmp name, copies the shared
 * columns across, drops the old table and renames the copy into place.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class NotificationSentSchema implements Migration {

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS notification_sent;");
        db.execSQL("DROP TABLE IF EXISTS geotrigger_sent;");

        // match_id is the primary key, so the DAO's replace overwrites an earlier row for the same
        // match; date_opened stays NULL until the item is marked opened.
        db.execSQL("CREATE TABLE notification_sent(match_id TEXT PRIMARY KEY, campaign_id TEXT NOT NULL, region_id TEXT, message TEXT NOT NULL, data TEXT NOT NULL, geofence_latitude DOUBLE, geofence_longitude DOUBLE, match_range INTEGER, handler_type TEXT NOT NULL, region_type TEXT NOT NULL, trigger TEXT NOT NULL, dwelling_minutes INT NOT NULL, trigger_properties TEXT, date_sent INTEGER NOT NULL, date_opened INTEGER, match_payload TEXT)");
        db.execSQL("CREATE TABLE geotrigger_sent(match_id TEXT PRIMARY KEY, campaign_id TEXT NOT NULL, region_id TEXT, name TEXT NOT NULL, data TEXT NOT NULL, geofence_latitude DOUBLE, geofence_longitude DOUBLE, match_range INTEGER, region_type TEXT NOT NULL, trigger TEXT NOT NULL, dwelling_minutes INT NOT NULL, trigger_properties TEXT, date_sent INTEGER NOT NULL, date_opened INTEGER NULL, match_payload TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // Recreating discards every stored row: an upgrade from 16 ends with both tables empty.
        if (from < 17) {
            db.execSQL("DROP TABLE IF EXISTS notification_sent;");
            db.execSQL("DROP TABLE IF EXISTS geotrigger_sent;");

            db.execSQL("CREATE TABLE notification_sent(match_id TEXT PRIMARY KEY, campaign_id TEXT NOT NULL, region_id TEXT, message TEXT NOT NULL, data TEXT NOT NULL, geofence_latitude DOUBLE, geofence_longitude DOUBLE, match_range INTEGER, handler_type TEXT NOT NULL, region_type TEXT NOT NULL, trigger TEXT NOT NULL, dwelling_minutes INT NOT NULL, trigger_properties TEXT, date_sent INTEGER NOT NULL, date_opened INTEGER, match_payload TEXT)");
            db.execSQL("CREATE TABLE geotrigger_sent(match_id TEXT PRIMARY KEY, campaign_id TEXT NOT NULL, region_id TEXT, name TEXT NOT NULL, data TEXT NOT NULL, geofence_latitude DOUBLE, geofence_longitude DOUBLE, match_range INTEGER, region_type TEXT NOT NULL, trigger TEXT NOT NULL, dwelling_minutes INT NOT NULL, trigger_properties TEXT, date_sent INTEGER NOT NULL, date_opened INTEGER NULL, match_payload TEXT )");
        }
        // Example: from 20 only this block runs; from 26 or later neither block runs.
        if (from < 26) {
            // rebuild both tables, copying the existing rows over

            db.execSQL("CREATE TABLE geotrigger_sent_tmp(match_id TEXT PRIMARY KEY, campaign_id TEXT NOT NULL, region_id TEXT, name TEXT NOT NULL, data TEXT NOT NULL, geofence_latitude DOUBLE, geofence_longitude DOUBLE, match_range INTEGER, region_type TEXT NOT NULL, trigger TEXT NOT NULL, dwelling_minutes INT NOT NULL, trigger_properties TEXT, date_sent INTEGER NOT NULL, date_opened INTEGER NULL,match_payload TEXT )");
            // The same joined list feeds both the INSERT column list and the SELECT, so each value
            // lands in the column of the same name. The list leaves out trigger_properties and
            // match_payload, so copied rows hold NULL there and parseMap reads them back as empty
            // maps.
            String newColumns = TextUtils.join(", ", SentNotificationDao.geotriggerCopyColumns);
            db.execSQL("INSERT INTO geotrigger_sent_tmp( " + newColumns + " ) SELECT " + newColumns + " FROM geotrigger_sent");
            // Dropping the old table before the rename frees its name for the copy.
            db.execSQL("DROP TABLE IF EXISTS geotrigger_sent");
            db.execSQL("ALTER TABLE geotrigger_sent_tmp RENAME TO geotrigger_sent");

            // Same rebuild for notification_sent, whose rows also carry handler_type.
            db.execSQL("CREATE TABLE notification_sent_tmp(match_id TEXT PRIMARY KEY, campaign_id TEXT NOT NULL, region_id TEXT, message TEXT NOT NULL, data TEXT NOT NULL, geofence_latitude DOUBLE, geofence_longitude DOUBLE, match_range INTEGER, handler_type TEXT NOT NULL, region_type TEXT NOT NULL, trigger TEXT NOT NULL, dwelling_minutes INT NOT NULL, trigger_properties TEXT, date_sent INTEGER NOT NULL, date_opened INTEGER,match_payload TEXT)");
            String notificationNewColumns = TextUtils.join(", ", SentNotificationDao.notificationCopyColumns);
            db.execSQL("INSERT INTO notification_sent_tmp( " + notificationNewColumns + ") SELECT " + notificationNewColumns + " FROM notification_sent");
            db.execSQL("DROP TABLE IF EXISTS notification_sent");
            db.execSQL("ALTER TABLE notification_sent_tmp RENAME TO notification_sent");
        }
    }
}
