package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.plot.model.DwellEntry;
import app.plot.model.Region;
import app.plot.model.RegionType;
import app.system.UtcClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Where the device is per region type: the regions it is inside (notification_entered), the
 * regions it has to leave before they may trigger again (user_has_to_leave) and the regions it
 * dwells in with the time the dwell is over (notification_dwelling, expires in epoch seconds).
 * Ids are region keys (Region.getId()). Registers NotificationEnteredSchema for these tables.
 */
public final class RegionStateStore {
    public final UtcClock clock;
    public final DatabaseHelper dbHelper;

    public RegionStateStore(UtcClock clock, DatabaseHelper dbHelper) {
        this.clock = clock;
        this.dbHelper = dbHelper;
        // Each construction adds another migration to the helper's list.
        dbHelper.migrations.add(new NotificationEnteredSchema());
    }

    public Set<String> getEntered(RegionType regionType) {
        // The region type is matched by its numeric code, passed as a string argument.
        return readIds("SELECT notification_id FROM notification_entered WHERE region_type = ?",
                new String[]{String.valueOf(regionType.code)});
    }

    /**
     * Replaces the entered set of the region type.
     */
    public void saveEntered(Set<String> ids, RegionType regionType) {
        replaceIds("notification_entered", ids, regionType);
    }

    public void addLeaveRequest(String id, RegionType regionType) {
        ContentValues values = new ContentValues();
        values.put("notification_id", id);
        values.put("region_type", regionType.code);
        // replace instead of insert: a row that conflicts on a unique key is overwritten instead
        // of failing.
        dbHelper.getDatabase().replace("user_has_to_leave", null, values);
    }

    public Set<String> getLeaveRequests(RegionType regionType) {
        return readIds("SELECT notification_id FROM user_has_to_leave WHERE region_type = ?",
                new String[]{String.valueOf(regionType.code)});
    }

    /**
     * Drops the leave requests of regions the device is no longer inside (it has left them), then
     * returns the given regions that still have one: they must not be offered again yet.
     */
    public Collection<Region> findSuppressed(Collection<Region> regions, RegionType regionType) {
        String type = String.valueOf(regionType.code);
        // Requests for regions missing from the entered set are pruned first, so the entered set
        // must already be up to date when this is called.
        dbHelper.getDatabase().execSQL("DELETE FROM user_has_to_leave WHERE region_type = ? AND notification_id NOT IN "
                + "(SELECT notification_id FROM notification_entered WHERE region_type = ?)", new Object[]{type, type});
        Set<String> leaving = getLeaveRequests(regionType);
        List<Region> suppressed = new ArrayList<>();
        for (Region region : regions) {
            if (leaving.contains(region.getId())) {
                suppressed.add(region);
            }
        }
        return suppressed;
    }

    /**
     * Ids of the dwelling regions of the type whose dwell is over at the given time; a null time
     * gives every dwelling region of the type.
     */
    public Set<String> getDwelling(Date dueAt, RegionType regionType) {
        if (dueAt == null) {
            return readIds("SELECT notification_id FROM notification_dwelling WHERE region_type = ?",
                    new String[]{String.valueOf(regionType.code)});
        }
        // expires is stored as text, so it is cast to compare as a number; as text, "100" would
        // sort before "99".
        return readIds("SELECT notification_id FROM notification_dwelling WHERE region_type = ? AND CAST(expires AS INTEGER) <= ?",
                new String[]{String.valueOf(regionType.code), String.valueOf(dueAt.getTime() / 1000L)});
    }

    public Set<DwellEntry> getDwellEntries(RegionType regionType) {
        Set<DwellEntry> entries = new HashSet<>();
        Cursor cursor = dbHelper.getDatabase().rawQuery("SELECT notification_id, expires FROM notification_dwelling WHERE region_type = ?",
                new String[]{String.valueOf(regionType.code)});
        try {
            while (cursor.moveToNext()) {
                // expires is stored in epoch seconds and turned back into milliseconds for the
                // Date.
                entries.add(new DwellEntry(cursor.getString(0), new Date(cursor.getLong(1) * 1000L)));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /**
     * Starts dwelling in the regions: each dwell is over its dwell minutes from now.
     */
    public void insert(Set<Region> regions) {
        // Seconds, matching expires; e.g. a dwell time of 5 minutes ends at now + 300.
        long now = clock.utcNow().getTimeInMillis() / 1000L;
        SQLiteDatabase database = dbHelper.getDatabase();
        for (Region region : regions) {
            ContentValues values = new ContentValues();
            values.put("notification_id", region.getId());
            values.put("expires", String.valueOf(now + region.dwellTime * 60L));
            values.put("region_type", region.regionType().code);
            database.replace("notification_dwelling", null, values);
        }
    }

    /**
     * Stops dwelling in the regions with these ids.
     */
    public void remove(Set<String> ids) {
        SQLiteDatabase database = dbHelper.getDatabase();
        for (String id : ids) {
            // Deletes the id under every region type, not just one.
            database.delete("notification_dwelling", "notification_id = ?", new String[]{id});
        }
    }

    public final Set<String> readIds(String sql, String[] args) {
        Set<String> ids = new HashSet<>();
        Cursor cursor = dbHelper.getDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    public final void replaceIds(String table, Set<String> ids, RegionType regionType) {
        SQLiteDatabase database = dbHelper.getDatabase();
        // The type's old rows go first, so afterwards the table holds exactly these ids for it; an
        // empty set clears the type.
        database.delete(table, "region_type = ?", new String[]{String.valueOf(regionType.code)});
        for (String id : ids) {
            ContentValues values = new ContentValues();
            values.put("notification_id", id);
            values.put("region_type", regionType.code);
            database.replace(table, null, values);
        }
    }
}
