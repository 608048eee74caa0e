package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.plot.integration.ServiceRegistry;
import app.plot.model.Coordinates;
import com.calravik.retail.android.PlotTestSupport;
import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;

@RunWith(RobolectricTestRunner.class)
public class PlotUtilTest {

    /**
     * Drops process-wide registry state so one test cannot leak into the next.
     */
    @After
    public void dropProcess() {
        PlotTestSupport.reset();
    }

    @Test
    public void distanceIsGreatCircleMetres() {
        // one degree of latitude is about 111.2 km; a degree of longitude shrinks with the latitude
        assertEquals(111195, PlotUtil.distance(52.0, 4.0, 53.0, 4.0), 10);
        // 111195 m × cos 52° ≈ 68458 m.
        assertEquals(68458, PlotUtil.distance(52.0, 4.0, 52.0, 5.0), 10);
        // A missing second point gives 0 instead of failing.
        assertEquals(0, PlotUtil.distance(new Coordinates(52.0, 4.0), Absent.INSTANCE), 0);
        assertEquals(111195, PlotUtil.distance(new Coordinates(52.0, 4.0), new Present<>(new Coordinates(53.0, 4.0))), 10);
    }

    @Test
    public void internalIntentReachesTheHandlerForItsAction() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Sets up ServiceRegistry.instance before a handler is registered on it.
        ServiceRegistry.ensureSecondary(context);
        final CountDownLatch handled = new CountDownLatch(1);
        // Array holder, so the anonymous class can hand the callback out.
        final BeaconCallback[] handle = new BeaconCallback[1];
        ServiceRegistry.instance.registerHandler(new ReceiverRegistry() {
            @Override
            public void dispatch(Intent intent, BeaconCallback callback) {
                handle[0] = callback;
                handled.countDown();
            }

            @Override
            public Collection<String> getActions() {
                return Collections.singletonList("test.plotutil.dispatch");
            }
        });

        PlotUtil.sendInternal("PlotUtilTest", context, new Intent("test.plotutil.dispatch"));
        // The send is posted to the main looper; idling it runs the dispatch before the wait.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(handled.await(5, TimeUnit.SECONDS));
        // The handler receives an EventTracker.EventLogger as its callback.
        assertTrue(handle[0] instanceof EventTracker.EventLogger);
    }
}
