/*
 * Defines the cooldown table, keyed by group name with an integer last-sent timestamp. The table
 * is recreated empty on a fresh install and on an upgrade from a schema version below 8.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

public class CooldownSchema implements Migration {

    public static final String TableName = "cooldown";

    /**
     * The repository's queries use these same names, so the queries and the table definition agree
     * on column names.
     */
    public static class Columns {
        public static final String Group = "cooldown_group";
        public static final String LastSent = "last_match_timestamp";
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TableName + ";");
        database.execSQL("CREATE TABLE " + TableName + " ( " +
                Columns.Group + " TEXT PRIMARY KEY, " +
                Columns.LastSent  + " INTEGER" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 8) {
            database.execSQL("DROP TABLE IF EXISTS " + TableName + ";");
            database.execSQL("CREATE TABLE " + TableName + " ( " +
                    Columns.Group + " TEXT PRIMARY KEY, " +
                    Columns.LastSent  + " INTEGER" +
                    ");");
        }
    }
}
