/*
 * Store for timespan: gives TableStore the table name and compiles once an insert binding
 * campaignid, startTimestamp and endTimestamp as arguments one to three.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class TimespanStore extends TableStore {

    public SQLiteStatement insertStatement;

    public TimespanStore(SQLiteDatabase db) {
        super(db);
        this.insertStatement = db.compileStatement("INSERT INTO timespan(campaignid, \"startTimestamp\", \"endTimestamp\") VALUES (?, ?, ?)");
    }

    @Override
    public String tableName() {
        return "timespan";
    }

}
