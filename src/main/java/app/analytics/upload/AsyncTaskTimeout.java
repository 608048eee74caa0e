package app.analytics.upload;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import app.util.PlotUtil;

/**
 * Hands the task to {@link PlotUtil} without parameters, then removes the looper thread's callbacks from the handler.
 */
public class AsyncTaskTimeout implements Runnable {

    public final AsyncTask task;
    public final Handler handler;
    public final Looper looper;

    public AsyncTaskTimeout(AsyncTask task, Handler handler, Looper looper) {
        this.task = task;
        this.handler = handler;
        this.looper = looper;
    }

    @Override
    public void run() {

        PlotUtil.execute(task, new Void[0]);

        // Removes callbacks keyed by the looper's thread object, not by this runnable.
        handler.removeCallbacks(looper.getThread());
    }
}
