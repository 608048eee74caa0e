package app.plot.integration;

import static com.calravik.retail.android.PlotTestSupport.onTaskThread;
import static com.calravik.retail.android.PlotTestSupport.settle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.database.SqlEventStore;
import app.plot.model.Event;

import com.calravik.retail.android.PlotTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The app's foreground and background attribution events, from its activities' lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleEventsTest {

    @After
    public void dropProcess() {
        PlotTestSupport.reset();
    }

    @Test
    public void appGoesToTheBackgroundOnlyWhenItsLastActivityStops() throws Exception {
        // Started before any activity, so the lifecycle is seen from the first start.
        ServiceRegistry.ensureSecondary(RuntimeEnvironment.getApplication());
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // the activity opens another instance of its own class, then stops
        first.pause();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.stop();
        settle();

        // The first stop, with the second still started, adds no background event.
        assertEquals(Collections.singletonList("app_in_foreground"), lifecycleEvents());

        second.pause().stop();
        settle();

        List<String> events = lifecycleEvents();
        assertEquals(2, events.size());
        // Only membership is checked, not the order of the two events.
        assertEquals(true, events.contains("app_in_background"));
    }

    private static List<String> lifecycleEvents() throws Exception {
        List<String> names = new ArrayList<>();
        // The event store is read on the task thread, like every other store access.
        for (Event event : onTaskThread(() -> ((SqlEventStore) ServiceRegistry.instance.eventStore).getEvents())) {
            // Only attribution events carry the lifecycle action names.
            if ("attribution".equals(event.type)) {
                names.add(event.properties.get("action_name"));
            }
        }
        return names;
    }
}
