package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.SentNotification;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.plot.model.GeoPoint;
import app.plot.model.RegionType;

/** An installed database of an older version (23) opened by this version (29). */
@RunWith(RobolectricTestRunner.class)
public class PlotDatabaseUpgradeTest {

    @Test
    public void olderDatabaseKeepsItsDataAndGainsTheNewTables() {
        Context context = RuntimeEnvironment.getApplication();
        // This uses the same name that PlotDatabase opens, so the helper finds and upgrades this
        // file.
        SQLiteDatabase old = context.openOrCreateDatabase("_plot", 0, null);
        old.execSQL("CREATE TABLE settings ( key TEXT PRIMARY KEY, value TEXT)");
        old.execSQL("INSERT INTO settings VALUES ('PLOT_DEVICE_ID', 'device'), ('PLOT_LAST_MATCH_TIMESTAMP', '5')");
        old.execSQL("CREATE TABLE properties ( property TEXT PRIMARY KEY, value TEXT)");
        old.execSQL("INSERT INTO properties VALUES ('s_plan', 'gold')");
        old.execSQL("CREATE TABLE events ( id TEXT, type TEXT, date TEXT, extra TEXT )");
        old.execSQL("INSERT INTO events VALUES ('e1', 'location', '1000', '{}')");
        old.execSQL("CREATE TABLE notifications_opened (id VARCHAR (255) NOT NULL PRIMARY KEY, time INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE locationhistory ( timestamp INTEGER, latitude REAL, longitude REAL, accuracy INTEGER)");
        old.execSQL("CREATE TABLE cooldown ( cooldown_group TEXT PRIMARY KEY, last_match_timestamp INTEGER)");
        old.execSQL("CREATE TABLE notification_sent(match_id TEXT PRIMARY KEY, campaign_id TEXT NOT NULL, region_id TEXT, message TEXT NOT NULL, data TEXT NOT NULL, geofence_latitude DOUBLE, geofence_longitude DOUBLE, match_range INTEGER, handler_type TEXT NOT NULL, region_type TEXT NOT NULL, trigger TEXT NOT NULL, dwelling_minutes INT NOT NULL, date_sent INTEGER NOT NULL, date_opened INTEGER)");
        old.execSQL("INSERT INTO notification_sent VALUES ('m1', 'c1', 'g1', 'Hello', 'data', 52.0, 4.0, 200, 'default', 'geofence', 'enter', 0, 1000, NULL)");
        old.execSQL("CREATE TABLE geotrigger_sent(match_id TEXT PRIMARY KEY, campaign_id TEXT NOT NULL, region_id TEXT, name TEXT NOT NULL, data TEXT NOT NULL, geofence_latitude DOUBLE, geofence_longitude DOUBLE, match_range INTEGER, region_type TEXT NOT NULL, trigger TEXT NOT NULL, dwelling_minutes INT NOT NULL, date_sent INTEGER NOT NULL, date_opened INTEGER NULL)");
        old.execSQL("CREATE TABLE polygon (id INTEGER NOT NULL PRIMARY KEY, notification_internal_id integer NOT NULL, latitude real, longitude real, match_range integer)");
        // Version 23 makes the helper take the upgrade path up to 29.
        old.setVersion(23);
        // The file is closed so the helper opens it afresh.
        old.close();

        PlotDatabase db = new PlotDatabase(context);
        SQLiteDatabase upgraded = db.helper.getDatabase();

        assertEquals(29, upgraded.getVersion());
        assertEquals("device", db.settings.getStringSetting("PLOT_DEVICE_ID").get());
        // The upgrade drops PLOT_LAST_MATCH_TIMESTAMP but keeps PLOT_DEVICE_ID.
        assertTrue(db.settings.getStringSetting("PLOT_LAST_MATCH_TIMESTAMP").isAbsent());
        assertEquals("gold", db.settings.getAllProperties().get("s_plan"));
        assertEquals(1, db.events.getEvents().size());
        // rows copied by the rebuild have no trigger properties or match payload
        SentNotification sent = db.sent.findByMatchId("m1").get();
        assertTrue(sent.triggerProperties.isEmpty());
        assertTrue(sent.matchPayload.isEmpty());
        // the tables this version reads exist and start empty
        assertTrue(db.notifications.loadEligible(new GeoPoint(52.0, 4.0, 10f), 10, false, RegionType.GEOFENCE,
                Collections.<String>emptyList(), PlotDatabase.IGNORE).isEmpty());
        assertTrue(db.regionState.getEntered(RegionType.GEOFENCE).isEmpty());
        // Version 23 has no geohash_notification table, so counting its rows also proves the
        // upgrade created it.
        assertEquals(0, DatabaseUtils.queryNumEntries(upgraded, "geohash_notification"));
    }
}
