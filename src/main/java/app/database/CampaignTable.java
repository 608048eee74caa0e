/*
 * Holds a precompiled twelve-column insert statement for the campaign table, alongside the
 * segmentation-property table and timespan store it is built with. All three are fixed at
 * construction and exposed as public final fields.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class CampaignTable extends TableStore
{
  public final SQLiteStatement insertStatement;
  public final TimespanStore timespanStore;
  public final SegmentationPropertyTable segmentationPropertyTable;

  public CampaignTable(SQLiteDatabase db, SegmentationPropertyTable segmentationPropertyTable, TimespanStore timespanStore)
  {
    super(db);
    // The statement is compiled once here and reused for every insert. Bind indexes 1 to 12 follow
    // the column list, so index 2 is server_id and index 12 is ignore_app_cooldown.
    this.insertStatement = db.compileStatement("INSERT INTO campaign(id,  server_id,  message,  handler_type,  data,  trigger_on_exit,  dwelling_minutes,  experiment_id,  experiment_message_id,  campaign_start_timestamp,  campaign_end_timestamp,  ignore_app_cooldown) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
    this.timespanStore = timespanStore;
    this.segmentationPropertyTable = segmentationPropertyTable;
  }

  @Override
  public String tableName() {
    return "campaign";
  }
}
