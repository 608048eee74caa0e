package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.PlotUtil;

/**
 * Restarts the SDK after the device boots: alarms and scheduled work are gone after a reboot, and
 * the work-initialize handler schedules them again.
 */
public class PlotBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so only a completed boot schedules the SDK's work again.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        PlotUtil.sendInternal("PlotBootReceiver", context, new Intent("com.calravik.work-initialize", null, context, PlotBroadcastHandler.class));
    }
}
