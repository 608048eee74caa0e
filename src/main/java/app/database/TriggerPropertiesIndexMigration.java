/*
 * Keeps an index on trigger_properties.notificationid, created on create and rebuilt on upgrade
 * only from versions below 24, so from 23 but not from 24.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

public final class TriggerPropertiesIndexMigration implements Migration {

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS trigger_properties_notification_idx");
        // The drop just above is needed because this CREATE INDEX has no IF NOT EXISTS and would
        // fail on an existing index.
        db.execSQL("CREATE INDEX trigger_properties_notification_idx ON trigger_properties(notificationid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        if (from < 24) {
            db.execSQL("DROP INDEX IF EXISTS trigger_properties_notification_idx");
            db.execSQL("CREATE INDEX trigger_properties_notification_idx ON trigger_properties(notificationid)");
        }
    }

}
