package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.database.SentNotificationDao;
import app.datasync.MatchRunner;
import app.datasync.TaskExecutor;
import app.plot.integration.ServiceRegistry;
import app.plot.model.Coordinates;
import app.plot.model.FailureReason;
import app.plot.model.GeoPoint;
import app.plot.model.NotificationStatus;
import app.plot.model.Region;
import app.plot.model.RegionType;
import app.trigger.state.StatusSnapshot;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;

import app.util.PlotUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConsoleActivityTest {

    private Application context;

    /**
     * Resets before each test as well, in case an earlier test left registry state.
     */
    @Before
    public void debuggableApp() {
        dropRegistry();
        context = RuntimeEnvironment.getApplication();
        // A debuggable app records its match runs, which is what the console shows.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @After
    public void dropRegistry() {
        PlotTestSupport.reset();
    }

    @Test
    public void showsTheLastMatchRunAndRebuildsItOnPull() throws Exception {
        ServiceRegistry.ensureSecondary(context);
        MatchRunner runner = ServiceRegistry.instance.getMatchRunner();
        GeoPoint here = new GeoPoint(52.0, 4.0, 15f);
        // Recorded before the activity is built, so its first page already shows this run.
        matchRun(runner, here, geofence(1, new Present<>("geofence1"), "Station square", 52.0, 4.001, 50));

        ConsoleActivity activity = Robolectric.buildActivity(ConsoleActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.plot_console_web_view);
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) webView.getParent();
        // With previous null, any loaded page counts.
        String page = awaitPage(webView, null);

        assertTrue(page.matches("(?s).*Last Geofence check:</div>\\s*<div class=\"column\">\\d\\d:\\d\\d:\\d\\d .*"));
        // No beacon run was recorded, so its column is empty; the whitespace must match exactly.
        assertTrue(page.contains("Last Beacon check:</div>\n       <div class=\"column\"></div>"));
        assertTrue(page.contains("<div class=\"column\">52.0,4.0</div>"));
        assertTrue(page.contains("<div class=\"column\">15m</div>"));
        assertTrue(page.contains("<th colspan=\"2\">Station square</th>"));
        // 68 m from the centre, 50 m range
        assertTrue(page.contains(PlotUtil.tableRow("Distance to edge", 18)));
        // The device is outside this geofence, so the status carries the exit failure reason.
        assertTrue(page.contains(PlotUtil.tableRow("Notification status", FailureReason.EXIT_NOT_IN_GEOFENCE.message)));
        assertFalse(refreshLayout.isRefreshing());

        matchRun(runner, here, geofence(2, new Present<>("geofence2"), "Harbour", 52.0, 4.0, 100));
        // what a pull on the layout calls
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refreshLayout)).onRefresh();
        // Waits for a page that differs from the previous one, so the stale page is not taken as
        // the rebuild.
        page = awaitPage(webView, page);

        assertTrue(page.contains("<th colspan=\"2\">Harbour</th>"));
        // The rebuilt page replaces the old run instead of adding to it.
        assertFalse(page.contains("Station square"));
        // The Harbour centre is the device position, so the whole 100 m range remains to the edge.
        assertTrue(page.contains(PlotUtil.tableRow("Distance to edge", "100m (inside)")));
    }

    @Test
    public void showsARegionWithoutIdWithTheTimeItsNotificationWasSent() throws Exception {
        ServiceRegistry.ensureSecondary(context);
        MatchRunner runner = ServiceRegistry.instance.getMatchRunner();
        // Marked sent before the run, so the page can show when the notification was received.
        final SentNotificationDao sent = (SentNotificationDao) runner.sentStore;
        ((TaskExecutor) runner.taskRunner).enqueue(() -> sent.markSent(new FilterableNotification("campaign3", "campaign3;", "geofence",
                3, "m3", "Welcome", "", 52.0, 4.0, 100, "default", "enter", 0, 0, 0, false,
                new HashMap<String, String>(), new HashMap<String, String>()), System.currentTimeMillis()));
        // absent() gives the region no id.
        matchRun(runner, new GeoPoint(52.0, 4.0, 15f), geofence(3, absent(), "Market", 52.0, 4.0, 100));

        ConsoleActivity activity = Robolectric.buildActivity(ConsoleActivity.class).setup().get();
        String page = awaitPage((WebView) activity.findViewById(R.id.plot_console_web_view), null);

        assertTrue(page.contains("<th colspan=\"2\">Market</th>"));
        assertTrue(page.matches("(?s).*<td>Last received</td><td>\\d\\d:\\d\\d:\\d\\d</td>.*"));
    }

    @Test
    public void showsOnlyTheReasonWithoutStatuses() throws Exception {
        // Nothing is configured, so the page is just the missing-token reason.
        ConsoleActivity activity = Robolectric.buildActivity(ConsoleActivity.class).setup().get();

        String page = awaitPage((WebView) activity.findViewById(R.id.plot_console_web_view), null);

        assertEquals(FailureReason.PUBLIC_TOKEN_NOT_SET.message, page);
    }

    @Test
    public void distanceToEdgeCountsFromTheMatchRange() {
        String page = ConsoleFragment.NativeFragment.buildStatusHtml(new StatusSnapshot(
                new Present<>(Arrays.asList(status(30, 50), status(80, 50), status(12, null))),
                absent(), absent(), absent(), absent(), absent(), absent()));

        // 30 m into a 50 m range leaves 20 m inside. The 80 m status, 30 m outside, is listed with
        // placeholders.
        assertTrue(page.contains(PlotUtil.tableRow("Distance to edge", "20m (inside)")));
        assertTrue(page.contains(PlotUtil.withPlaceholders("Distance to edge", 30)));
        // a beacon has no range: its distance stands
        assertTrue(page.contains(PlotUtil.withPlaceholders("Distance to edge", 12)));
    }

    /** Records a geofence match run on the task thread, as the matcher does. */
    private static void matchRun(final MatchRunner runner, final GeoPoint here, final Region region) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        ((TaskExecutor) runner.taskRunner).enqueue(() -> {
            runner.recentLocations.add(here);
            runner.evaluateMatch(region, false, false, true, here, RegionType.GEOFENCE);
            runner.completeRun(RegionType.GEOFENCE);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static String awaitPage(WebView webView, String previous) throws InterruptedException {
        // Polls for up to 500 × 10 ms, about five seconds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
            if (load != null && !load.data.equals(previous)) {
                return load.data;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the console page was not (re)loaded");
    }

    private static Region geofence(int id, Optional<String> regionId, String name, double latitude, double longitude, int matchRange) {
        return new Region("campaign" + id, regionId, new Present<>(new Coordinates(latitude, longitude)),
                absent(), absent(), "Welcome", Collections.emptyList(), "", name, new Present<>(matchRange), false, 0,
                Collections.emptyList(), false, false, false, false, Collections.emptyList(), Collections.emptyList(), id,
                absent(), absent(), new HashMap<>(), new HashMap<>(), false);
    }

    private static NotificationStatus status(int distance, Integer matchRange) {
        return new NotificationStatus("c;g", "Shop", distance, RegionType.GEOFENCE, "Hi", new Present<>("g"), "c", "",
                "enter", "reason", 0, matchRange == null ? absent() : new Present<>(matchRange), "52.0", "4.0");
    }

    @SuppressWarnings("unchecked")
    private static <T> Optional<T> absent() {
        return Absent.INSTANCE;
    }
}
