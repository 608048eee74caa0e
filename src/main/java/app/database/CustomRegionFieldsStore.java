/*
 * Store for custom_region_fields: supplies the table name to TableStore and compiles one insert
 * statement whose three arguments bind notificationid, key and value in that order.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public final class CustomRegionFieldsStore extends TableStore {

    public SQLiteStatement insertStatement;

    public CustomRegionFieldsStore(SQLiteDatabase db) {
        super(db);
        this.insertStatement = db.compileStatement("INSERT INTO custom_region_fields(notificationid, \"key\", value) VALUES (?, ?, ?)");
    }

    @Override
    public String tableName() {
        return "custom_region_fields";
    }

}
