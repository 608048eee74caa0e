/*
 * Holds the compiled insert statement for notification rows and the related geohash, custom-region
 * and trigger stores. It deletes notifications by pairs of campaign server id and geofence id.
 * Large delete requests are split into batches of at most 20 pairs, and each batch runs as one
 * parameterised DELETE statement.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;

public final class NotificationTable
extends TableStore
{
    public final GeohashNotificationTable geohashNotifications;
    public final CustomRegionFieldsStore customRegionFields;
    public final SQLiteStatement insertStatement;
    public final TriggerPropertiesStore triggerProperties;

    public NotificationTable(SQLiteDatabase db, GeohashNotificationTable geohashNotifications, CustomRegionFieldsStore customRegionFields, TriggerPropertiesStore triggerProperties)
    {
        super(db);
        this.geohashNotifications = geohashNotifications;
        this.customRegionFields = customRegionFields;
        // Twenty-three placeholders, bound by index in the order of the column list.
        this.insertStatement = db.compileStatement("INSERT INTO notification(id, campaignid, geofence_id, latitude, longitude, match_range, match_range_lat, match_range_long, offered, delete_after_match, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, beacon_uuid, beacon_major_id, beacon_minor_id, region_label, is_polygon, is_external_region )VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        this.triggerProperties = triggerProperties;
    }

    public void deleteNotifications(String[][] campaignIdAndGeofenceIdKeys)
    {
        // An empty array returns before any SQL is built, because a DELETE with nothing after
        // WHERE would not be valid.
        if (campaignIdAndGeofenceIdKeys.length == 0) {
            return;
        }

        // Larger inputs are split into batches, each deleted by its own statement
        int itemsPerStatement = 20;
        // Example: 45 keys give the slices [0,20), [20,40) and [40,45). Each recursive call then
        // has at most 20 keys, so it skips this branch and builds a single statement with at most
        // 40 bound arguments.
        if (campaignIdAndGeofenceIdKeys.length > itemsPerStatement) {
            int start = 0;
            while (start < campaignIdAndGeofenceIdKeys.length)
            {
                int end = start + Math.min(itemsPerStatement, campaignIdAndGeofenceIdKeys.length - start);
                String[][] copy = (String[][]) Arrays.copyOfRange(campaignIdAndGeofenceIdKeys, start, end);

                deleteNotifications(copy);
                start += itemsPerStatement;
            }
            return;
        }

        StringBuilder sqlBldr = new StringBuilder();
        sqlBldr.append("DELETE FROM ").append(tableName()).append(" WHERE ");

        // Each key contributes exactly two arguments, in the same order as its two placeholders.
        ArrayList args = new ArrayList(campaignIdAndGeofenceIdKeys.length * 2);

        for (int i = 0; i < campaignIdAndGeofenceIdKeys.length; i++)
        {
            String[] key = campaignIdAndGeofenceIdKeys[i];

            // Each key must have at least two elements: index 0 is the campaign's server id and
            // index 1 is the geofence id. Any further elements are ignored.
            String campaignServerId = key[0];
            String geofenceId = key[1];

            // The notification row stores the campaign's local id, so the server id is mapped to
            // it through a subquery on the campaign table.
            sqlBldr.append("(campaignid IN (SELECT id FROM campaign WHERE server_id=?) AND geofence_id=?)");
            args.add(campaignServerId);
            args.add(geofenceId);
            // OR goes between clauses and not after the last one, so a row matching any pair is
            // deleted.
            if (i < campaignIdAndGeofenceIdKeys.length - 1) {
                sqlBldr.append(" OR ");
            }
        }

        String sql = sqlBldr.toString();
        // Ids are bound as arguments rather than pasted into the SQL, so quote characters in them
        // cannot change the statement.
        this.database.execSQL(sql, args.toArray());
    }

    @Override
    public String tableName() {
        return "notification";
    }

    // A value of zero is stored as NULL
    public final void bindNullableLong(SQLiteStatement statement, int index, long value)
    {
        if (value == 0L) {
            statement.bindNull(index);
        } else {
            statement.bindLong(index, value);
        }
    }
}
