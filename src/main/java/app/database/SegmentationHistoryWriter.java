/*
 * Writes one notification_segmentation_history row per segmentation id, all with the same
 * timestamp.
 */
package app.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class SegmentationHistoryWriter {
    public final DatabaseHelper database;

    public SegmentationHistoryWriter(DatabaseHelper database) {
        this.database = database;
    }

    public void insertSegmentationHistory(List<String> segmentationIds, long timestamp ) {
        SQLiteDatabase database = this.database.getDatabase();

        // Each id gets its own insert, with no enclosing transaction, and an empty list writes
        // nothing.
        for(String id: segmentationIds){
            ContentValues values = new ContentValues();
            values.put("segmentation_id", id);
            values.put("timestamp", timestamp);

            database.insert("notification_segmentation_history", null, values);
        }
    }
}
