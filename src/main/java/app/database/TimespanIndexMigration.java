/*
 * Keeps an index on timespan.campaignid, created on create and rebuilt on upgrade from versions
 * below 24; the drop first stops an existing index from making CREATE INDEX fail.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

public final class TimespanIndexMigration implements Migration {

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS timespan_campaign_idx");
        db.execSQL("CREATE INDEX timespan_campaign_idx ON timespan(campaignid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        if (from < 24) {
            db.execSQL("DROP INDEX IF EXISTS timespan_campaign_idx");
            db.execSQL("CREATE INDEX timespan_campaign_idx ON timespan(campaignid)");
        }
    }

}
