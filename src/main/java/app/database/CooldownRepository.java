/*
 * Stores one last-sent timestamp per cooldown group and reads it back. The constructor registers
 * CooldownSchema with the shared DatabaseHelper, so the table exists once the database is first
 * opened or upgraded.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Absent;
import app.util.Optional;
import app.util.Present;

public class CooldownRepository implements app.logging.core.CooldownStore {

    public final DatabaseHelper database;

    public CooldownRepository(DatabaseHelper database) {
        this.database = database;
        CooldownSchema schema = new CooldownSchema();
        database.migrations.add(schema);
    }

    /**
     * The group column is the primary key, so at most one row matches. An unknown group returns
     * Absent.
     */
    public Optional<Long> getCooldown(String group) {
        SQLiteDatabase database = this.database.getDatabase();
        // The cursor starts as null so that the finally block only closes a cursor the query
        // actually returned.
        Cursor cursor = null;
        try {
            cursor = database.query(
                    CooldownSchema.TableName,
                    new String[]{CooldownSchema.Columns.LastSent},
                    CooldownSchema.Columns.Group + " = ?",
                    new String[]{group},
                    null,
                    null,
                    null);

            if (cursor.moveToFirst()) {
                return new Present<>(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return Absent.INSTANCE;
    }

    public void setCooldown(String group, long lastSent) {
        SQLiteDatabase db = database.getDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(CooldownSchema.Columns.Group, group);
            values.put(CooldownSchema.Columns.LastSent, lastSent);

            // replace removes any row with the same group key before inserting. Setting the same
            // group again therefore overwrites its timestamp instead of hitting a primary key
            // conflict.
            db.replace(CooldownSchema.TableName, null, values);
        } catch (Exception ignored) {
        }
    }
}
