/*
 * Store for trigger_properties: supplies the table name to TableStore's shared queries and
 * compiles one insert whose arguments bind notificationid, key and value in that order.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class TriggerPropertiesStore extends TableStore {

    public SQLiteStatement insertStatement;

    public TriggerPropertiesStore(SQLiteDatabase db) {
        super(db);
        this.insertStatement = db.compileStatement("INSERT INTO trigger_properties(notificationid, \"key\", value) VALUES (?, ?, ?)");
    }

    @Override
    public String tableName() {
        return "trigger_properties";
    }

}
