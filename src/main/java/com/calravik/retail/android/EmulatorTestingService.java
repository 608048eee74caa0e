package com.calravik.retail.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.datasync.NotificationServiceManager;

/**
 * Bound while emulator testing is enabled; the connection keeps it in the foreground.
 */
public class EmulatorTestingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder per bind, wrapping this service for the connection that keeps it in the
        // foreground.
        return new NotificationServiceManager.ServiceBinder(this);
    }
}
