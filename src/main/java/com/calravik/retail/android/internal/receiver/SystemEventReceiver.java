package com.calravik.retail.android.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered at run time for power-connected and airplane-mode broadcasts so that the process is
 * woken by them; nothing in the SDK acts on these events.
 */
public class SystemEventReceiver extends BroadcastReceiver {

    /**
     * Does nothing; only the delivery matters.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
