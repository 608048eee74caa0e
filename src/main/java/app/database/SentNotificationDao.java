/*
 * Records sent notifications and geotriggers in notification_sent and geotrigger_sent, reads a
 * notification back by match id, stamps when an item was opened, and clears tables. Each markSent
 * builds a row, turning map fields into JSON with mapToJson, and hands it to insert, which under a
 * shared lock replaces any row with the same match_id and trims the table to the 100 newest by
 * date_sent. Reads go through a cursor and a row mapper, with parseMap turning the JSON columns
 * back into maps. The constructor registers the schema migration for both tables with the database
 * helper.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentGeotrigger;
import com.calravik.retail.android.SentNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import util.text.StringUtil;
import app.logging.core.SentNotificationStore;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;

public class SentNotificationDao implements SentNotificationStore {

    /**
     * Projection for findByMatchId; the mappers fetch each value by column name through
     * columnIndex, not by position.
     */
    public static final String[] notificationColumns = {
        "campaign_id", "region_id", "match_id", "message", "data", "geofence_latitude", "geofence_longitude",
        "match_range", "handler_type", "region_type", "trigger", "dwelling_minutes", "trigger_properties","date_sent", "date_opened",
        "match_payload"
    };

    /**
     * Geotrigger projection: name takes the place of message and there is no handler_type.
     */
    public static final String[] geotriggerColumns = {
        "campaign_id", "region_id", "match_id", "name", "data","geofence_latitude", "geofence_longitude",
        "match_range", "region_type", "trigger", "dwelling_minutes", "trigger_properties", "date_sent","date_opened",
        "match_payload"
    };

    /**
     * Every name here must exist in both the old and the rebuilt table, because the same list
     * drives the INSERT and the SELECT of the version-26 copy.
     */
    public static final String[] notificationCopyColumns = {
        "campaign_id", "region_id", "match_id", "message", "data", "geofence_latitude", "geofence_longitude",
        "match_range", "handler_type", "region_type", "trigger", "dwelling_minutes", "date_sent", "date_opened"
    };

    public static final String[] geotriggerCopyColumns = {
        "campaign_id", "region_id", "match_id", "name", "data","geofence_latitude", "geofence_longitude",
        "match_range", "region_type", "trigger", "dwelling_minutes",  "date_sent","date_opened"
    };

    /**
     * Guards the insert-and-trim of the sent tables.
     */
    public static final Object LOCK = new Object();

    public final DatabaseHelper openHelper;

    public SentNotificationDao(DatabaseHelper openHelper) {
        this.openHelper = openHelper;
        // Each DAO constructed adds one more NotificationSentSchema entry to this list.
        openHelper.migrations.add(new NotificationSentSchema());
    }

    public Optional<SentNotification> findByMatchId(String match) {
        SQLiteDatabase db = openHelper.getDatabase();
        // match_id is the table's primary key, so this query yields at most one row.
        Cursor  cursor = db.query(
            "notification_sent",
            notificationColumns,
            "match_id = ?", new String[] {match},
            null,
            null,
            null
        );
        // The finally block closes the cursor even when mapping throws.
        try {
            CursorRow row = new CursorRow(notificationColumns, cursor);
            ArrayList<SentNotification> val = row.toList(new NotificationRowMapper());

            return val.isEmpty() ? Absent.INSTANCE : new Present<>(val.get(0));
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds a SentNotification from the current cursor row, in that constructor's argument order.
     * The geofence coordinates are nullable columns, so NaN is given to getDouble as their
     * default. A NULL date_opened becomes -1, and both JSON columns go through parseMap, so NULL,
     * an empty string or bad JSON gives an empty map.
     */
    public static class NotificationRowMapper implements CursorRow.RowMapper {
        @Override
        public SentNotification mapRow(CursorRow row) {
            return new SentNotification(
                row.cursor.getString(row.columnIndex("campaign_id")),
                row.cursor.getString(row.columnIndex("region_id")),
                row.cursor.getString(row.columnIndex("match_id")),
                row.cursor.getString(row.columnIndex("message")),
                row.cursor.getString(row.columnIndex("data")),

                row.getDouble("geofence_latitude", Double.NaN),
                row.getDouble("geofence_longitude", Double.NaN),

                row.cursor.getInt(row.columnIndex("match_range")),
                row.cursor.getString(row.columnIndex("handler_type")),
                row.cursor.getString(row.columnIndex("region_type")),

                row.cursor.getString(row.columnIndex("trigger")),
                row.cursor.getInt(row.columnIndex("dwelling_minutes")),

                parseMap(row.cursor.getString(row.columnIndex("trigger_properties"))),
                row.cursor.getLong(row.columnIndex("date_sent")),
                //the column is null while the notification has not been opened yet
                row.cursor.isNull(row.columnIndex("date_opened")) ? -1 : row.cursor.getLong(row.columnIndex("date_opened")),
                parseMap(row.cursor.getString(row.columnIndex("match_payload")))
            );
        }
    }

    /**
     * Same as NotificationRowMapper but for geotrigger_sent: name replaces message, there is no
     * handler_type, and trigger_properties comes before dwelling_minutes to match SentGeotrigger's
     * constructor.
     */
    public static class GeotriggerRowMapper implements CursorRow.RowMapper {
        @Override
        public SentGeotrigger mapRow(CursorRow row) {
            return new SentGeotrigger(
                row.cursor.getString(row.columnIndex("campaign_id")),
                row.cursor.getString(row.columnIndex("region_id")),
                row.cursor.getString(row.columnIndex("match_id")),
                row.cursor.getString(row.columnIndex("name")),
                row.cursor.getString(row.columnIndex("data")),

                row.getDouble("geofence_latitude", Double.NaN),
                row.getDouble("geofence_longitude", Double.NaN),

                row.cursor.getInt(row.columnIndex("match_range")),
                row.cursor.getString(row.columnIndex("region_type")),

                row.cursor.getString(row.columnIndex("trigger")),
                parseMap(row.cursor.getString(row.columnIndex("trigger_properties"))),

                row.cursor.getInt(row.columnIndex("dwelling_minutes")),

                row.cursor.getLong(row.columnIndex("date_sent")),
                //the column is null while the geotrigger has not been opened yet
                row.cursor.isNull(row.columnIndex("date_opened")) ? -1 : row.cursor.getLong(row.columnIndex("date_opened")),
                parseMap(row.cursor.getString(row.columnIndex("match_payload")))
            );
        }
    }

    /**
     * NULL (rows copied by the version 26 rebuild) and an empty string map to an empty map, and malformed JSON also yields an empty map instead of
     * throwing. Values are read with getString, so nested objects become their JSON text.
     */
    public static Map parseMap(String input) {
        if (input == null || input.isEmpty()) {
            // Collections.emptyMap is immutable, so callers cannot add to the result on these
            // paths, while a successful parse returns a mutable HashMap.
            return Collections.emptyMap();
        } else {
            try {
                HashMap output = new HashMap();
                JSONObject obj = new JSONObject(input);
                Iterator it = obj.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    output.put(key,obj.getString(key));
                }
                return output;
            } catch (JSONException e) {
                return Collections.emptyMap();
            }
        }
    }

    /**
     * Sets date_opened on the row with this match_id in the given table, which the mappers then
     * report instead of -1. No matching row means nothing changes, and any exception is swallowed,
     * so the caller gets no sign of failure.
     */
    public final void markOpened(String table,String matchId,long dateOpened){
        SQLiteDatabase db = openHelper.getDatabase();

        try{
            ContentValues values = new ContentValues();

            values.put("date_opened",dateOpened);
            db.update(table, values, "match_id = ?", new String[]{matchId});
        }catch (Exception ignored){
        }
    }

    /**
     * Records a shown notification in notification_sent (not opened yet) and keeps the newest 100
     * rows.
     */
    public void markSent(FilterableNotification notification, long dateSent) {
        // date_opened is not put, so the new row holds NULL there until markOpened runs.
        ContentValues values = new ContentValues();
        values.put("match_id", notification.getMatchId());
        values.put("campaign_id", notification.getCampaignId());
        // Only the geofence part of the notification's id is stored; see regionIdOf.
        values.put("region_id", regionIdOf(notification.getCampaignId(), notification.getId()));
        values.put("message", notification.getMessage());
        values.put("data", notification.getData());
        values.put("geofence_latitude", notification.getGeofenceLatitude());
        values.put("geofence_longitude", notification.getGeofenceLongitude());
        values.put("match_range", notification.getMatchRange());
        values.put("handler_type", notification.getHandlerType());
        values.put("region_type", notification.getRegionType());
        values.put("trigger", notification.getTrigger());
        values.put("dwelling_minutes", notification.getDwellingMinutes());
        // An empty map is stored as an empty string, which parseMap reads back as an empty map.
        values.put("trigger_properties", mapToJson(notification.getTriggerProperties()));
        values.put("date_sent", dateSent);
        values.put("match_payload", mapToJson(notification.getMatchPayload()));
        // dateSent becomes date_sent, the value that decides which rows survive the trim.
        insert("notification_sent", values);
    }

    /**
     * Records a handed-out geotrigger in geotrigger_sent and keeps the newest 100 rows.
     */
    public void markSent(Geotrigger geotrigger, long dateSent) {
        ContentValues values = new ContentValues();
        values.put("match_id", geotrigger.getMatchId());
        values.put("campaign_id", geotrigger.getCampaignId());
        values.put("region_id", regionIdOf(geotrigger.getCampaignId(), geotrigger.getId()));
        values.put("name", geotrigger.getName());
        values.put("data", geotrigger.getData());
        values.put("geofence_latitude", geotrigger.getGeofenceLatitude());
        values.put("geofence_longitude", geotrigger.getGeofenceLongitude());
        values.put("match_range", geotrigger.getMatchRange());
        values.put("region_type", geotrigger.getRegionType());
        values.put("trigger", geotrigger.getTrigger());
        values.put("dwelling_minutes", geotrigger.getDwellingMinutes());
        values.put("trigger_properties", mapToJson(geotrigger.getTriggerProperties()));
        values.put("date_sent", dateSent);
        values.put("match_payload", mapToJson(geotrigger.getMatchPayload()));
        insert("geotrigger_sent", values);
    }

    public final void insert(String table, ContentValues values) {
        // LOCK is static, so inserts from every DAO instance in the process are serialized and
        // another insert cannot run between this replace and its trim.
        synchronized (LOCK) {
            SQLiteDatabase db = openHelper.getDatabase();
            // replace removes any row with a conflicting match_id before inserting, so sending the
            // same match again leaves one row carrying the new values.
            db.replace(table, null, values);
            deleteOldEntries(db, table);
        }
    }

    /**
     * The geofence id out of the region key "campaignId;geofenceId"; null when the region has none.
     */
    public static String regionIdOf(String campaignId, String regionKey) {
        // With campaignId "c1": "c1;g7" gives "g7", "c1;" gives null, "g7" lacks the prefix and
        // comes back unchanged, and a null key gives null.
        if (regionKey == null || !regionKey.startsWith(campaignId + ";")) {
            return regionKey;
        }
        // campaignId.length() + 1 skips the campaign id and the semicolon after it.
        String regionId = regionKey.substring(campaignId.length() + 1);
        return regionId.isEmpty() ? null : regionId;
    }

    public static String mapToJson(Map<String,String> payload) {
        // payload must be non-null; an empty map becomes an empty string rather than "{}", and
        // {a=1} becomes {"a":"1"}.
        if (payload.isEmpty()) {
            return "";
        } else {
            JSONObject matchPayloadJSON = new JSONObject(payload);
            return matchPayloadJSON.toString();
        }
    }
    /**
     * Deletes every row of the named table; any error is swallowed, so a failed delete goes
     * unnoticed.
     */
    public final void clearTable( String table){
        SQLiteDatabase db = openHelper.getDatabase();

        try{
            db.execSQL("DELETE FROM "+table);
        }catch (Exception ignored){
        }
    }

    /**
     * Example: after the 101st row is inserted, the subquery lists the match ids of the 100 latest
     * date_sent values, and the one row outside that list, the oldest, is deleted.
     */
    public final void deleteOldEntries(SQLiteDatabase db ,String table){
        //keep only the 100 most recent entries
        db.delete(
            table,
            StringUtil.concat("match_id NOT IN (SELECT match_id FROM ", table, " ORDER BY date_sent DESC LIMIT 100)"),
            null
        );
    }

}
