/*
 * Base for per-table stores: a subclass names its table, and the shared code reads the largest id
 * once, deletes rows by id in batches of 50, and converts string maps to and from JSON text.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.PlotUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.text.StringUtil;

public abstract class TableStore {
    public final SQLiteDatabase database;
    public long maxId = 0L;
    /**
     * Starts true and becomes false after loadMaxId's first query, so that query runs only once
     * per store.
     */
    public boolean maxIdLoaded = true;

    public TableStore(SQLiteDatabase database) {
        this.database = database;
    }

    public abstract String tableName();

    public void loadMaxId() {
        if (!maxIdLoaded) {
            return;
        }
        Cursor cursor = database.rawQuery(
            StringUtil.newBuilder("SELECT MAX(id) from ").append(tableName()).toString(),
            null
        );
        try {
            this.maxId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }

        this.maxIdLoaded = false;
    }

    public void deleteIds(String... ids) {
        if (ids.length == 0) {
            return;
        }
        // delete in batches of at most 50 ids
        if (ids.length > 50) {
            // Example with 120 ids: the recursion deletes ids 100 to 119 first, then 50 to 99, and
            // this call then deletes 0 to 49, so no statement binds more than 50 arguments.
            deleteIds(Arrays.copyOfRange(ids, 50, ids.length));
            ids = Arrays.copyOfRange(ids, 0, 50);
        }

        String table = tableName();
        // The placeholder count must equal ids.length, because execSQL binds the ids array to the
        // placeholders in order.
        String placeholders = PlotUtil.placeholders(Math.min(ids.length, 50));

        database.execSQL("DELETE FROM " + table + " WHERE id IN (" + placeholders + ")", ids);
    }

    public static String toJson(Map<String, String> map) throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // org.json's put removes the key when the value is null, so entries with null values
            // are left out of the JSON.
            object.put(entry.getKey(), entry.getValue());
        }
        return object.toString();
    }

    public static Map<String, String> fromJson(String json) throws JSONException {
        HashMap<String, String> result = new HashMap<String, String>();
        JSONObject jsonObject = new JSONObject(json);
        for (Iterator iterator = jsonObject.keys(); iterator.hasNext(); ) {
            String key = (String)iterator.next();
            // Unlike parseMap, malformed input throws JSONException here; values are read with
            // getString, so numbers come back as text.
            result.put(key, jsonObject.getString(key));
        }
        return result;
    }

}
