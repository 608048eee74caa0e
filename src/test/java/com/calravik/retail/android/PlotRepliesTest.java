package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The request/reply rules between the SDK and the app's receivers. */
@RunWith(RobolectricTestRunner.class)
public class PlotRepliesTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void dropProcess() {
        // Clears the process-wide SDK state so one test's receivers and singletons don't carry
        // into the next.
        PlotTestSupport.reset();
    }

    @Test
    public void captureReceiverTakesOnlyTheReplyToItsOwnRequest() {
        final List<Object> values = new ArrayList<>();
        AsynchronousBroadcastCaptureReceiver receiver = new AsynchronousBroadcastCaptureReceiver(context, "test.reply",
                new Intent("test.request"), new AsynchronousBroadcastCaptureReceiver.AsynchronousBroadcastCaptureReceiverCallback() {
                    @Override
                    public void handle(Object value) {
                        values.add(value);
                    }
                });
        receiver.registerReceiverAndSendIntent();

        // A reply whose requestId differs from the pending request's must never reach the
        // callback.
        context.sendBroadcast(new Intent("test.reply").putExtra("requestId", "someone else").putExtra("value", "theirs"));
        context.sendBroadcast(new Intent("test.reply").putExtra("requestId", receiver.pendingRequestId).putExtra("value", "mine"));
        // A second reply with the right id is dropped too, so the receiver takes one reply per
        // request.
        context.sendBroadcast(new Intent("test.reply").putExtra("requestId", receiver.pendingRequestId).putExtra("value", "again"));
        // The broadcasts above are only queued on the main looper, and idling it delivers them
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.<Object>asList("mine"), values);
    }

    @Test
    public void notificationFilterRepliesWithSelectionOfferAndContext() {
        FilterableNotification kept = notification(1, "kept");
        FilterableNotification dropped = notification(2, "dropped");
        Intent offer = new Intent("com.calravik.retail.android.plot.FilterNotifications");
        offer.putParcelableArrayListExtra("notifications", new ArrayList<>(Arrays.asList(kept, dropped)));
        offer.putExtra("lockIndex", 7);
        offer.putExtra("CONTEXT_INTENT_ID", "context-1");

        new NotificationFilterBroadcastReceiver() {
            @Override
            public List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications) {
                // Keeps only the first offered notification, so the reply's selection and full
                // list differ.
                return notifications.subList(0, 1);
            }
        }.onReceive(context, offer);

        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        // The reply is the last broadcast sent, after any others the receiver may have sent.
        Intent reply = sent.get(sent.size() - 1);
        assertEquals("com.calravik.internal.showNotifications", reply.getAction());
        assertEquals(PlotBroadcastHandler.class.getName(), reply.getComponent().getClassName());
        assertEquals(Arrays.asList(kept), reply.<FilterableNotification>getParcelableArrayListExtra("notificationsSelected"));
        // The reply carries the whole offer alongside the selection, and echoes lockIndex and the
        // context id unchanged.
        assertEquals(Arrays.asList(kept, dropped), reply.<FilterableNotification>getParcelableArrayListExtra("notificationsAll"));
        assertEquals(7, reply.getIntExtra("lockIndex", -1));
        assertEquals("context-1", reply.getStringExtra("CONTEXT_INTENT_ID"));
    }

    private static FilterableNotification notification(int internalId, String message) {
        // Every id-based field differs between two calls with different ids, so the two
        // notifications never compare equal.
        return new FilterableNotification("c", "c;" + internalId, "geofence", internalId, "m" + internalId, message, "", 0, 0, 100,
                "default", "enter", 0, 0, 0, false, new HashMap<String, String>(), new HashMap<String, String>());
    }
}
