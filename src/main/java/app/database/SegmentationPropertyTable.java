/*
 * Holds a compiled insert statement for segmentation_property rows, each tied to a campaign id.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class SegmentationPropertyTable extends TableStore
{
  public static final String TAG = CampaignTable.class.getSimpleName();
  
  public SQLiteStatement insertStatement;
  
  public SegmentationPropertyTable(SQLiteDatabase db)
  {
    super(db);
    // "key" is quoted as an identifier. Bind indexes 1 to 7 follow the listed columns.
    this.insertStatement = db.compileStatement("insert into segmentation_property(campaignid, \"key\", value, property_type, operator, interval, occurrences) VALUES (?, ?, ?, ?, ?, ?, ?)");
  }

  @Override
  public String tableName() {
    return "segmentation_property";
  }
}
