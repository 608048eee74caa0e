/*
 * Table store for cooldown_group: gives TableStore the table name for its shared id queries and
 * deletes, and compiles one insert binding id, then value.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class CooldownGroupStore extends TableStore {

    public final SQLiteStatement insertStatement;

    public CooldownGroupStore(SQLiteDatabase db) {
        super(db);
        this.insertStatement = db.compileStatement("INSERT INTO cooldown_group(id, value) VALUES (?, ?)");
    }

    @Override
    public String tableName() {
        return "cooldown_group";
    }

}
