package com.calravik.retail.android.internal.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import app.util.PlotUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A blocking request: sends the request intent and waits for the reply broadcast on the response
 * action, whose "value" extra is the result. The reply is received on a thread of its own, but the
 * request is handled on the main thread, so build() must not be called from it.
 */
public class Builder {
    /**
     * 10000 ms, i.e. 10 seconds, is the longest build() waits for the reply.
     */
    public static final long TIMEOUT_MILLIS = 10000;

    public final Context context;
    public final String responseAction;
    public final Intent request;

    public Builder(Context context, String responseAction, Intent request) {
        this.context = context;
        this.responseAction = responseAction;
        this.request = request;
    }

    /** The reply's "value" list; throws when no reply comes within the timeout. */
    public Object build() throws InterruptedException, TimeoutException {
        final CountDownLatch received = new CountDownLatch(1);
        // A one-slot array lets the receiver hand back its result; the latch's countDown makes the
        // value visible to the waiting thread.
        final Object[] result = new Object[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.setExtrasClassLoader(Builder.class.getClassLoader());
                result[0] = intent.getParcelableArrayListExtra("value");
                received.countDown();
            }
        };
        HandlerThread thread = new HandlerThread("plot-reply");
        thread.start();
        try {
            Handler handler = new Handler(thread.getLooper());
            IntentFilter filter = new IntentFilter(responseAction);
            // From Android 13 a receiver of non-system broadcasts must declare whether it is
            // exported; not exported keeps other apps from sending the reply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter, null, handler);
            }
            try {
                // Sent only after registering, so a quick reply cannot arrive before the receiver
                // is listening.
                PlotUtil.sendInternal("Builder", context, request);
                if (!received.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                    throw new TimeoutException("No reply on " + responseAction);
                }
                // Null when the reply carried no "value" list.
                return result[0];
            } finally {
                context.unregisterReceiver(receiver);
            }
        } finally {
            // Quit even on timeout or error, so no call leaves a thread running.
            thread.quit();
        }
    }
}
