package com.calravik.retail.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.database.SettingsStore;
import app.datasync.QueuedTask;
import app.datasync.TaskExecutor;
import app.plot.integration.DeferredEngine;
import app.plot.integration.PlotSingleton;
import app.plot.integration.ServiceRegistry;

import app.util.PlotUtil;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Runs the SDK's broadcasts and task thread to rest between steps of a test. */
public final class PlotTestSupport {

    private PlotTestSupport() {
    }

    /**
     * Delivers pending broadcasts and lets the task thread finish what they queued. What others
     * post to the task thread's looper (a location update, for one) runs first: any message on that
     * looper drains the task queue, so an empty task alone can finish ahead of it.
     */
    public static void settle() throws Exception {
        // Four rounds, because each round's work can queue further broadcasts or tasks.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ServiceRegistry.instance != null && ServiceRegistry.instance.taskRunner != null) {
                TaskExecutor executor = (TaskExecutor) ServiceRegistry.instance.taskRunner;
                if (executor.handlerThread != null) {
                    shadowOf(executor.handlerThread.getLooper()).idle();
                }
                // The empty task returns only after every task queued ahead of it on the task
                // thread has run.
                onTaskThread(new Callable<Void>() {
                    @Override
                    public Void call() {
                        return null;
                    }
                });
            }
        }
    }

    /** Runs what the main looper and the SDK's "plot" thread have queued, and what that queues. */
    public static void drain() {
        // Needs a started SDK. Unlike settle, this does not check ServiceRegistry.instance for
        // null.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TaskExecutor executor = (TaskExecutor) ServiceRegistry.instance.taskRunner;
            if (executor.handlerThread != null) {
                shadowOf(executor.handlerThread.getLooper()).idle();
            }
        }
    }

    /** Runs the call on the SDK's task thread, where the database is used. */
    public static <T> T onTaskThread(final Callable<T> call) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The anonymous task writes its result here. An exception goes in the same slot and is
        // rethrown below.
        final Object[] result = new Object[1];
        ((TaskExecutor) ServiceRegistry.instance.taskRunner).enqueue(new QueuedTask() {
            @Override
            public void execute() {
                try {
                    result[0] = call.call();
                } catch (Exception e) {
                    result[0] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        // Fails the test if the task thread doesn't run the call within five seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        // A call that returns an Exception as its value is thrown, not returned.
        return (T) result[0];
    }

    public static String setting(final String key) throws Exception {
        return onTaskThread(new Callable<String>() {
            @Override
            public String call() {
                // An absent setting reads as null.
                return ((SettingsStore) ServiceRegistry.instance.preferences).getStringSetting(key).orElse(null);
            }
        });
    }

    /** Runs a blocking SDK call off the main thread while the main thread delivers broadcasts. */
    public static <T> T offMainThread(Callable<T> call) throws Exception {
        ExecutorService caller = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = caller.submit(call);
            // Up to 3000 rounds of 5 ms, about 15 seconds, delivering broadcasts the call waits
            // on. After that, get waits one more second and then throws TimeoutException.
            for (int i = 0; i < 3000 && !result.isDone(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            return result.get(1, TimeUnit.SECONDS);
        } finally {
            // Interrupts the call if it is still running, so no caller thread outlives the test.
            caller.shutdownNow();
        }
    }

    /** Drops the process-wide SDK state so the next test starts a fresh process. */
    public static void reset() {
        ServiceRegistry registry = ServiceRegistry.instance;
        // Quits the old task thread so it stops running once its registry is dropped.
        if (registry != null && registry.taskRunner != null && ((TaskExecutor) registry.taskRunner).handlerThread != null) {
            ((TaskExecutor) registry.taskRunner).handlerThread.quit();
        }
        ServiceRegistry.instance = null;
        ServiceRegistry.secondaryInstance = null;
        ServiceRegistry.factory = null;
        PlotSingleton.instance = null;
        // A fresh DeferredEngine has no target, as at process start.
        Plot.engine = new DeferredEngine();
        PlotUtil.fileLogger = null;
    }

    /**
     * WorkManager is a process-wide singleton; each test starts its own on a fresh database. The old
     * database is left open: closing it while one of WorkManager's threads still works on it can
     * leave Room's process lock held and hang every later test.
     */
    public static void dropWorkManager() throws Exception {
        // Both static instance fields are cleared by reflection, since they are private.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
