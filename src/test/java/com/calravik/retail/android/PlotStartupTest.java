package com.calravik.retail.android;

import static com.calravik.retail.android.PlotTestSupport.setting;
import static com.calravik.retail.android.PlotTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;

import app.geofence.monitor.GmsProviderTest;
import app.plot.integration.IntegrationChecker;
import app.plot.integration.ServiceRegistry;
import app.store.client.lib.R;
import app.store.client.lib.controller.geofencing.plot.PlotSettings;

import app.util.PlotUtil;
import com.telbero.android.lib.controller.geofencing.calravik.SGPlotConfigHook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import location.fallback.LocationModule;

/** How the SDK starts in a host app: process start, the host's config hook, the public facade. */
@RunWith(RobolectricTestRunner.class)
public class PlotStartupTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void dropProcess() {
        PlotTestSupport.reset();
        // These statics are set by single tests, so they are cleared to keep later tests from
        // seeing them.
        PlotSettings.publicToken = null;
        ConfigHookBroadcastReceiver.testConfiguration = null;
    }

    @Test
    public void processStartSchedulesThePeriodicDataUpdate() throws Exception {
        // Creating this provider stands in for process start, which is what schedules the data
        // update.
        Robolectric.setupContentProvider(WorkContentProvider.class);

        // The helper returns null after about two seconds of polling without the alarm.
        assertTrue(awaitDataUpdate() != null);
    }

    @Test
    public void bootSchedulesTheDataUpdateAgain() throws Exception {
        Robolectric.setupContentProvider(WorkContentProvider.class);
        ShadowAlarmManager.ScheduledAlarm beforeReboot = awaitDataUpdate();
        // a reboot drops every alarm
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(beforeReboot.operation);
        // The alarm and its PendingIntent are both dropped, as a reboot would, so an alarm found
        // next must come from the boot broadcast.
        beforeReboot.operation.cancel();

        // setPackage limits delivery to this app's receivers.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));

        assertTrue(awaitDataUpdate() != null);
    }

    @Test
    public void processStartConfiguresTheSdkThroughTheHostConfigHook() throws Exception {
        startProcessWithHostConfigHook();

        // the token of assets/plotconfig.json, completed by the host's icon and sticky setting
        assertEquals("REPLACE_WITH_YOUR_PUBLIC_TOKEN", setting("PLOT_PUBLIC_KEY"));
        // The icon is stored as its resource id in decimal text.
        assertEquals("" + R.drawable.ic_shopping_cart_white_24dp, setting("PLOT_SMALL_ICON"));
        assertEquals("NEVER", setting("PLOT_SHOW_STICKY_NOTIFICATION"));
    }

    @Test
    @Config(shadows = GmsProviderTest.PlayServicesAvailable.class)
    public void theFilesOtherKeysReachTheSdk() throws Exception {
        useAssetPlotConfig("{\"publicToken\": \"file-token\", \"fallback\": true, \"enableTransitionRecognition\": true,"
                + " \"onGoingNotificationText\": \"Looking for offers\"}");

        startProcessWithHostConfigHook();

        // With "fallback" true, the location components are LocationModule even though Play
        // Services is shadowed as available.
        assertTrue(ServiceRegistry.instance.getLocationComponents() instanceof LocationModule);
        assertEquals("true", setting("PLOT_ENABLED_TRANSITION_RECOGNITION"));
        assertEquals("Looking for offers", setting("PLOT_STICKY_NOTIFICATION_TEXT"));
        // The file sets no sticky mode, so NEVER still comes from the host hook.
        assertEquals("NEVER", setting("PLOT_SHOW_STICKY_NOTIFICATION"));
    }

    /** Puts a plotconfig.json over the app's own, as a second asset path. */
    private void useAssetPlotConfig(String json) throws Exception {
        File apk = File.createTempFile("plotconfig", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/plotconfig.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // addAssetPath is not public API, so it is called by reflection.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(context.getAssets(), apk.getPath());
    }

    private void startProcessWithHostConfigHook() throws Exception {
        // The hook answers only the package-scoped action, and, not exported, only this app can
        // send it.
        context.registerReceiver(new SGPlotConfigHook(), new IntentFilter(PlotUtil.packageScopedName(context, "plot.ConfigHook")),
                Context.RECEIVER_NOT_EXPORTED);

        Robolectric.setupContentProvider(WorkContentProvider.class);
        // Polls up to 200 times at 10 ms, about two seconds, until the engine has a target. If it
        // never gets one, the test goes on and its assertions fail.
        for (int i = 0; i < 200 && Plot.engine.target == null; i++) {
            settle();
            Thread.sleep(10);
        }
        // One more settle finishes what setting the target queued.
        settle();
    }

    @Test
    public void testConfigHookIntentHandsTheConfigurationBackWithoutApplyingIt() {
        // The hook puts the host's token in place of the one in the configuration it was handed.
        PlotSettings.publicToken = "host-token";
        Intent hook = ConfigHookBroadcastReceiver.createTestConfigHookIntent(context, new PlotConfiguration("asset-token"));

        new SGPlotConfigHook().onReceive(context, hook);

        assertEquals("host-token", ConfigHookBroadcastReceiver.getTestConfiguration().getPublicToken());
        // A test hook intent leaves the engine without a target, so nothing was applied.
        assertNull(Plot.engine.target);
    }

    @Test
    public void isEnabledFollowsEnableAndDisable() throws Exception {
        assertFalse(Plot.isEnabled());
        PlotConfiguration configuration = new PlotConfiguration("token");
        // Applying the configuration then stores it but leaves the SDK disabled until enable().
        configuration.setEnableOnFirstRun(false);

        Plot.applyConfiguration(context, configuration, false, false);
        settle();
        assertFalse(Plot.isEnabled());
        assertEquals("token", setting("PLOT_PUBLIC_KEY"));

        Plot.engine.enable();
        settle();
        assertTrue(Plot.isEnabled());
        assertEquals("true", setting("PLOT_SERVICE_ENABLED"));

        Plot.engine.disable();
        settle();
        assertFalse(Plot.isEnabled());
    }

    @Test
    public void integrationCheckFindsEveryComponentInTheManifest() {
        new IntegrationChecker(context, true).verify();

        // A missing component would show as a toast, so no toast means every component was found.
        assertNull(ShadowToast.getLatestToast());
    }

    private ShadowAlarmManager.ScheduledAlarm awaitDataUpdate() throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 200; i++) {
            settle();
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                // Alarms set with a listener have no operation and are skipped.
                if (alarm.operation != null
                        && "com.calravik.job.dataupdate".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    return alarm;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }
}
