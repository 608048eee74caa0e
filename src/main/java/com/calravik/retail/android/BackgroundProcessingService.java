package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.datasync.NotificationServiceManager;

/**
 * Bound while the SDK processes in the background; the connection puts it in the foreground with
 * the sticky notification and stops it when the work is done.
 */
public class BackgroundProcessingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service, so the connection can reach and
        // control it.
        return new NotificationServiceManager.ServiceBinder(this);
    }
}
