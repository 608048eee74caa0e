/*
 * Keeps an index on custom_region_fields.notificationid, built on create and rebuilt on upgrade
 * only from versions below 24, so from 23 but not from 24.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

public final class CustomRegionFieldsIndexMigration implements Migration {

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS custom_region_fields_notification_idx");
        // This CREATE INDEX has no IF NOT EXISTS, so the drop just above is what stops a rerun
        // from failing on an index that already exists.
        db.execSQL("CREATE INDEX custom_region_fields_notification_idx ON custom_region_fields(notificationid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        if (from < 24) {
            db.execSQL("DROP INDEX IF EXISTS custom_region_fields_notification_idx");
            db.execSQL("CREATE INDEX custom_region_fields_notification_idx ON custom_region_fields(notificationid)");
        }
    }

}
