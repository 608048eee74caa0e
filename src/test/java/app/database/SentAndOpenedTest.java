package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.plot.model.NotificationStatus;
import app.plot.model.Region;

/** Bookkeeping of shown notifications, handed-out geotriggers and clicks. */
@RunWith(RobolectricTestRunner.class)
public class SentAndOpenedTest {
    PlotDatabase db;

    @Before
    public void setUp() {
        db = new PlotDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sentNotificationIsFoundByMatchIdAndMarkedOpened() {
        Map<String, String> properties = Collections.singletonMap("t", "u");
        Map<String, String> payload = Collections.singletonMap("k", "v");
        db.sent.markSent(new FilterableNotification("c1", "c1;g1", "geofence", 10, "m1", "Hello", "data", 52.0, 4.0, 200,
                "default", "enter", 0, 0, 0, false, properties, payload), 1000L);

        SentNotification sent = db.sent.findByMatchId("m1").get();
        // regionId keeps only the geofence part of c1;g1.
        assertEquals("g1", sent.regionId);
        assertEquals(1000L, sent.dateSent);
        // A value of -1 means the notification has not been opened yet.
        assertEquals(-1L, sent.dateOpened);
        assertEquals(properties, sent.triggerProperties);
        assertEquals(payload, sent.matchPayload);

        // The caller names the table that the opened time is written to.
        db.sent.markOpened("notification_sent", "m1", 2000L);
        assertEquals(2000L, db.sent.findByMatchId("m1").get().dateOpened);
    }

    @Test
    public void onlyTheNewestHundredAreKept() {
        // There are 101 inserts, m0 to m100, with date_sent 0 to 100, so m0 is the oldest.
        for (int i = 0; i <= 100; i++) {
            db.sent.markSent(new Geotrigger("c1", "c1;g1", "geofence", 10, "m" + i, "name", "data", Double.NaN, Double.NaN, -1,
                    "enter", 0, false, Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap()), i);
        }
        // Only 100 rows remain, and the one dropped is the oldest, m0.
        assertEquals(100, DatabaseUtils.queryNumEntries(db.helper.getDatabase(), "geotrigger_sent"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db.helper.getDatabase(), "geotrigger_sent", "match_id = 'm0'"));
    }

    @Test
    public void clickCountsAsRecentForTheInterval() {
        Date opened = new Date(1_000_000L);
        assertFalse(db.opened.isRecentlyOpened("c1;g1", opened));

        db.opened.markOpened("c1;g1", opened);
        // A check 599 s after the click still counts, while one at 600 s does not.
        assertTrue(db.opened.isRecentlyOpened("c1;g1", new Date(opened.getTime() + 599_000L)));
        assertFalse(db.opened.isRecentlyOpened("c1;g1", new Date(opened.getTime() + 600_000L)));
        // Recency is tracked per region id.
        assertFalse(db.opened.isRecentlyOpened("c1;g2", opened));
    }

    @Test
    public void consoleStatusRowFindsTheSentNotificationOfItsRegion() {
        Region region = RegionStateStoreTest.geofence("g1", 10, 0);
        db.statuses.insertNotificationStatus(new NotificationStatus(region, 12.0, "reason"));
        db.sent.markSent(new FilterableNotification("c1", region.getId(), "geofence", 10, "m1", "Hello", "data", 52.0, 4.0, 200,
                "default", "enter", 0, 0, 0, false, Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap()), 1000L);

        Cursor status = db.helper.getDatabase().rawQuery("SELECT * FROM notification_status", null);
        NotificationStatus read;
        try {
            // The first status row is read with the store's own reader.
            status.moveToFirst();
            read = db.statuses.readNotificationStatus(status);
        } finally {
            status.close();
        }
        // The status keeps g1 as regionId, the same value notification_sent stores, so the query
        // below finds the row.
        assertEquals("g1", read.regionId.get());
        assertEquals(Integer.valueOf(200), read.matchRange.get());
        // the query MatchRunTask runs for "last received"
        assertEquals(1, DatabaseUtils.queryNumEntries(db.helper.getDatabase(), "notification_sent", "region_id = ? and campaign_id = ?",
                new String[]{read.regionId.get(), read.campaignId}));
    }
}
