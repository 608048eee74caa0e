package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.plot.model.Event;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.util.Present;

/** Analytics events kept until the server has them. */
@RunWith(RobolectricTestRunner.class)
public class SqlEventStoreTest {
    PlotDatabase db;

    @Before
    public void setUp() {
        db = new PlotDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storedEventLoadsWithItsContextAndIsDeletedOnceSent() {
        // The context's uuid is stored with the event and comes back as its context_id property.
        PlotContext context = new PlotContext(TriggerSource.TRIGGER_FOREGROUND, "", SqlEventStoreTest.class, new Date());
        Map<String, String> values = new HashMap<>();
        values.put("notification_id", "c1;g1");
        // The payload's entries end up among the event's properties, as the check on "k" below
        // shows.
        db.events.addPayload(values, Collections.singletonMap("k", "v"));
        Date date = new Date();
        db.events.logEventWithContext("notification_sent", date, values, new Present<>(context));

        Set<Event> events = db.events.getEvents();
        assertEquals(1, events.size());
        Event event = events.iterator().next();
        assertEquals("notification_sent", event.type);
        assertEquals(date, event.createdAt);
        assertEquals("c1;g1", event.properties.get("notification_id"));
        assertEquals("v", event.properties.get("k"));
        assertEquals(context.uuid.toString(), event.properties.get("context_id"));

        // Sent events are deleted as a set; after that nothing is left to load.
        db.events.deleteEvents(events);
        assertTrue(db.events.getEvents().isEmpty());
    }

    @Test
    public void nothingIsStoredWhileTheServerSwitchedEventsOff() {
        // With this setting at "false", logEvent keeps nothing, so nothing waits to be sent.
        db.settings.putSetting("PLOT_STORE_EVENTS", "false");
        db.events.logEvent("error", new Date(), Collections.singletonMap("message", "m"));
        assertTrue(db.events.getEvents().isEmpty());
    }

    @Test
    public void eventsOlderThanTheMaximumAgeAreDropped() {
        // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
        long day = 86_400_000L;
        Date now = new Date();
        // Thirty-one days back is beyond the maximum age, so getEvents drops it and keeps the
        // fresh one.
        db.events.logEvent("old", new Date(now.getTime() - 31 * day), Collections.<String, String>emptyMap());
        db.events.logEvent("new", now, Collections.<String, String>emptyMap());

        Set<Event> events = db.events.getEvents();
        assertEquals(1, events.size());
        assertEquals("new", events.iterator().next().type);
    }
}
