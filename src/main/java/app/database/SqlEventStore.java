package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;

import app.logging.core.EventStore;
import app.plot.model.Event;
import app.plot.model.GeoPoint;
import app.plot.model.PlotContext;
import app.system.Options;
import app.util.Optional;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The analytics events waiting to be sent to the server (the events table): each has a unique id,
 * a type, a time (epoch milliseconds) and extra values as JSON. Events are not stored while the
 * server has switched storing off (PLOT_STORE_EVENTS); events older than maxAgeDays are dropped
 * and at most maxEvents (the newest) are kept.
 */
public final class SqlEventStore implements EventStore {
    public final DatabaseHelper dbHelper;
    public final int maxAgeDays;
    public final int maxEvents;
    public final SettingsStore settings;
    public final Options options;

    public SqlEventStore(DatabaseHelper dbHelper, int maxAgeDays, int maxEvents, SettingsStore settings, Options options) {
        this.dbHelper = dbHelper;
        this.maxAgeDays = maxAgeDays;
        this.maxEvents = maxEvents;
        this.settings = settings;
        this.options = options;
        dbHelper.migrations.add(new EventsSchemaMigration());
    }

    public void logEvent(String type, Date date, Map<String, String> extra) {
        // Storing stays on when the server has never set the flag.
        if (!settings.getBooleanSetting("PLOT_STORE_EVENTS").orElse(true)) {
            return;
        }
        String json;
        try {
            // A JSON failure becomes an unchecked exception and the event is not stored.
            json = TableStore.toJson(extra);
        } catch (JSONException e) {
            throw new RuntimeException("Marshalling error", e);
        }
        SQLiteDatabase database = dbHelper.getDatabase();
        ContentValues values = new ContentValues();
        values.put("id", UUID.randomUUID().toString());
        values.put("type", type);
        // The date is stored as milliseconds in text, hence the integer casts in the deletes
        // below.
        values.put("date", String.valueOf(date.getTime()));
        values.put("extra", json);
        database.insert("events", null, values);
        // The cutoff counts back from this event's date, not the clock; e.g. maxAgeDays 30 gives
        // 2,592,000,000 ms. The long factor keeps the product from overflowing int.
        database.execSQL("DELETE FROM events WHERE CAST(date AS INTEGER) < ?",
                new Object[]{date.getTime() - maxAgeDays * 86400000L});
        // Keeps the maxEvents newest by date; with maxEvents 0, LIMIT 0 selects nothing and every
        // event is deleted, the new one included.
        database.execSQL("DELETE FROM events WHERE rowid NOT IN (SELECT rowid FROM events ORDER BY CAST(date AS INTEGER) DESC LIMIT ?)",
                new Object[]{maxEvents});
    }

    /**
     * Like logEvent; the id of the trigger run the event belongs to goes with it as context_id.
     */
    public void logEventWithContext(String type, Date date, Map<String, String> extra, Optional<PlotContext> context) {
        // Copied so the caller's map is not changed.
        Map<String, String> values = new HashMap<>(extra);
        if (context.isPresent()) {
            values.put("context_id", context.get().uuid.toString());
        }
        logEvent(type, date, values);
    }

    /**
     * Adds the match payload (the region's custom fields) to an event's values.
     */
    public void addPayload(Map<String, String> message, Map<String, String> payload) {
        message.putAll(payload);
    }

    /**
     * A location event for an obtained fix; nothing is logged without one.
     */
    public void logLocation(Date date, Optional<GeoPoint> location, Optional<PlotContext> context) {
        if (location.isAbsent()) {
            return;
        }
        GeoPoint point = location.get();
        Map<String, String> values = new HashMap<>(3);
        values.put("latitude", String.valueOf(point.latitude));
        values.put("longitude", String.valueOf(point.longitude));
        values.put("accuracy", String.valueOf(point.accuracy));
        logEventWithContext("location", date, values, context);
    }

    public Set<Event> getEvents() {
        Set<Event> events = new HashSet<>();
        Cursor cursor = dbHelper.getDatabase().rawQuery("SELECT id, type, date, extra FROM events", null);
        try {
            while (cursor.moveToNext()) {
                // A stored date that is not a number throws NumberFormatException, which is not
                // caught here.
                events.add(new Event(cursor.getString(0), cursor.getString(1), new Date(Long.parseLong(cursor.getString(2))),
                        TableStore.fromJson(cursor.getString(3))));
            }
        } catch (JSONException e) {
            throw new RuntimeException("Marshalling error", e);
        } finally {
            cursor.close();
        }
        return events;
    }

    /**
     * Deletes the given (sent) events, in batches of at most 50 ids.
     */
    public void deleteEvents(Set<Event> events) {
        String[] ids = new String[events.size()];
        int i = 0;
        for (Event event : events) {
            ids[i++] = event.id;
        }
        final SQLiteDatabase database = dbHelper.getDatabase();
        // An anonymous TableStore reuses deleteIds for the events table.
        new TableStore(database) {
            @Override
            public String tableName() {
                return "events";
            }
        }.deleteIds(ids);
    }
}
