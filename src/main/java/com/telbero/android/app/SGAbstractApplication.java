package com.telbero.android.app;

import android.app.Application;
import android.content.Context;

/** Base application of the host app; keeps the application context for static helpers. */
public abstract class SGAbstractApplication extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate; static helpers that run before this see null.
        appContext = getApplicationContext();
    }
}
