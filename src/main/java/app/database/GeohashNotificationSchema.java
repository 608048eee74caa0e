package app.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates geohash_notification, linking each geohash to the notifications inside it; databases
 * older than version 24 get it recreated empty, like the tables it references.
 */
public final class GeohashNotificationSchema implements Migration {

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first means IF NOT EXISTS always creates the table, so the upgrade path leaves
        // it empty in this shape.
        db.execSQL("DROP TABLE IF EXISTS geohash_notification;");
        db.execSQL("CREATE TABLE IF NOT EXISTS geohash_notification (geohashid integer NOT NULL, notificationid integer NOT NULL, FOREIGN KEY(geohashid) REFERENCES geohash(id) ON DELETE Cascade, FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // Databases at version 24 or later keep their links.
        if (from < 24) {
            onCreate(db);
        }
    }
}
