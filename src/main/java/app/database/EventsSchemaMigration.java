/*
 * Builds the events table from scratch on create, dropping any earlier copy first, with a unique
 * index on id and a plain index on type.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

public class EventsSchemaMigration implements Migration {

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS events;");

        db.execSQL("CREATE TABLE events ( id TEXT,  type TEXT, date TEXT, extra TEXT )");
        // Because this index is unique, inserting a second row with an id already present fails.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS events_remote_id_idx ON events(id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS events_type_idx ON events(type)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {

    }
}
