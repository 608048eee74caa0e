package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.logging.files.FileLogger;
import app.plot.integration.Engine;
import app.plot.integration.ServiceRegistry;

import app.util.PlotUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class DebugLogExportTest {

    /**
     * Must equal the authority the app declares for its debug log provider.
     */
    private static final String AUTHORITY = "com.calravik.retail.android.plot.debuglogprovider";

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void dropRegistry() {
        PlotTestSupport.reset();
    }

    @Test
    public void resetInDebugSendsTheGzippedLogThroughTheProvider() throws Exception {
        PlotConfiguration configuration = new PlotConfiguration("token");
        // Debug mode turns on the file log that gets exported.
        configuration.setDebug(true);
        Engine plot = ServiceRegistry.getFactory(context).createEngine(configuration);
        PlotUtil.logError(context, "ExportTest", "Line to export %d", 42);
        // Waits for the line to reach the file first, or the export could miss it.
        awaitTodaysLogHolding("Line to export 42");

        plot.sendDebugLog();
        Intent send = null;
        // sendDebugLog starts the share activity asynchronously, so this polls for up to about
        // five seconds.
        for (int i = 0; i < 500 && send == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            send = shadowOf(context).getNextStartedActivity();
            Thread.sleep(10);
        }

        assertNotNull("nothing was sent", send);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/x-gzip", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + AUTHORITY + "/gzip/plotdebug.log.gz", stream.toString());
        String log = gunzip(context.getContentResolver().openInputStream(stream));
        assertTrue(log.contains("Plot debug log - Phone information:"));
        // Logged through logError, so the line carries the ERROR level.
        assertTrue(log.contains("ERROR Line to export 42"));
    }

    @Test
    public void providerServesOnlyFilesOfTheCacheDir() throws Exception {
        // A file in the files dir, outside the cache dir the provider serves.
        new File(context.getFilesDir(), "secret.txt").createNewFile();
        try {
            context.getContentResolver().openInputStream(
                    Uri.parse("content://" + AUTHORITY + "/gzip/..%2Ffiles%2Fsecret.txt"));
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    private void awaitTodaysLogHolding(String text) throws Exception {
        // FileLogger hands main-thread writes to a background task.
        File file = FileLogger.fileFor(ServiceRegistry.instance.logDirectory, ".log", new Date());
        for (int i = 0; i < 500; i++) {
            // The whole file is read again on each try, since the write may land between polls.
            if (file.exists() && new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text)) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        fail("not logged: " + text);
    }

    private static String gunzip(InputStream in) throws Exception {
        GZIPInputStream gzip = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = gzip.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        gzip.close();
        return out.toString("UTF-8");
    }
}
