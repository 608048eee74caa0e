/*
 * Passes HMS push callbacks on to the app's internal broadcasts. A new token triggers only a
 * refresh broadcast, and the token itself is not put on the intent. A message is passed on with
 * its whole data map only when that map has a "plot_v2" key. Both paths send an explicit intent to
 * PlotBroadcastHandler through PlotUtil.sendInternal.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import app.util.Absent;

import app.util.PlotUtil;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Responds to messages from Huawei messaging service receiving messages with topics and updating push token.
 */
public class QuickSyncHmsMessagingService extends HmsMessageService {
    @Override
    public void onNewToken(String token) {
        PlotUtil.logDebug(this,
                Absent.INSTANCE,
                "HmsMessaging",
                "HMS push token received");

        handleTokenRefresh(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        handleMessageReceived(this, message);
    }

    public static void handleMessageReceived(Context context, RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> dataOfMap = message.getDataOfMap();
        // A null data map is treated as a message that is not for this handler.
        boolean isPlotTopic = dataOfMap != null && dataOfMap.containsKey("plot_v2");

        if (isPlotTopic) {
            Intent intent = new Intent("plot.internal.push_service", null, context, PlotBroadcastHandler.class);
            // The map is copied into a HashMap because putExtra needs a Serializable value, which
            // the Map interface type is not.
            HashMap<String, String> data = new HashMap<>(dataOfMap);
            intent.putExtra("data", data);

            PlotUtil.sendInternal("HmsMessaging", context, intent);
        } else {
            String originText = "Non-topic HMS message received from: " + from;
        }
    }

    public static void handleTokenRefresh(Context context) {
        Intent intent = new Intent("plot.internal.push_refresh", null, context, PlotBroadcastHandler.class);
        PlotUtil.sendInternal("SyncInstanceId", context.getApplicationContext(), intent);
    }
}
