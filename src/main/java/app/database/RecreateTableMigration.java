/*
 * Migration that drops a named table and recreates it from the given SQL, both on create and on
 * any upgrade from a version below the configured one.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

import util.text.StringUtil;

public final class RecreateTableMigration implements Migration {
    public final String tableName;
    public final String createSql;
    public final int version;

    public RecreateTableMigration(String name, String tableName, String createSql, int version) {
        this.tableName = tableName;
        this.createSql = createSql;
        this.version = version;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StringUtil.newBuilder("DROP TABLE IF EXISTS ").append(tableName).append(";").toString());
        db.execSQL(createSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // With version 5: from 4 the table is rebuilt empty and its rows are lost; from 5 it is
        // left alone.
        if (from < version) {
            onCreate(db);
        }
    }
}
