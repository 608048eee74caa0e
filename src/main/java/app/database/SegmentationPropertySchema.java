package app.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Indexes segmentation_property by campaignid; the segmentation_property table must already exist
 * when this runs.
 */
public final class SegmentationPropertySchema implements Migration {

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first lets the plain CREATE INDEX succeed when this runs again on upgrade.
        db.execSQL("DROP INDEX IF EXISTS segmentation_property_campaign_idx");
        db.execSQL("CREATE INDEX segmentation_property_campaign_idx ON segmentation_property(campaignid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        if (from < 24) {
            onCreate(db);
        }
    }
}
