/*
 * A content provider used only for startup work. On creation it runs InitializeTasksTask in the
 * background. That task sends the work-initialize broadcast to PlotBroadcastHandler and then
 * broadcasts the config hook, built from the configuration that PlotUtil.readConfiguration
 * returns. Every data method returns null or 0 and does nothing.
 */
package com.calravik.retail.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import app.util.PlotUtil;

/**
 * Sends the work initialization broadcast and the app's config hook on creation.
 */
public final class WorkContentProvider extends ContentProvider {
    @Override public boolean onCreate() {
        // The task runs off the calling thread and onCreate returns true at once, so creation does
        // not wait for the broadcasts.
        PlotUtil.execute(new InitializeTasksTask(), new Context[]{getContext()});
        return true;
    }

    @Override public Cursor query(Uri uri,
                                  String[] projection,
                                  String selection,
                                  String[] selectionArgs,
                                  String sortOrder) {
        return null;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override public int update(Uri uri,
                                ContentValues values,
                                String selection,
                                String[] selectionArgs) {
        return 0;
    }

    public static final class InitializeTasksTask extends AsyncTask<Context, Void, Void> {
        @Override public Void doInBackground(Context... contexts) {
            // If no context is passed, the task does nothing.
            if (contexts.length != 0) {
                Context context = contexts[0];
                try {
                    Intent intent = new Intent("com.calravik.work-initialize", null, context,
                            PlotBroadcastHandler.class);
                    PlotUtil.sendInternal("WorkContent", context, intent);
                    // Runs only if the initialize broadcast did not throw; a failure in either
                    // step is logged and nothing is retried.
                    sendConfigHook(context);
                } catch (Exception e) {
                    PlotUtil.logError(context, "WorkContent", "Failed to initialize tasks", e);
                }
            }
            return null;
        }

        /**
         * Hands the configuration read from assets/plotconfig.json to the app's
         * ConfigHookBroadcastReceiver, which completes it and applies it with Plot.applyConfiguration.
         */
        public static void sendConfigHook(Context context) {
            PlotConfiguration configuration;
            try {
                configuration = PlotUtil.readConfiguration(context);
            } catch (Exception e) {
                // When reading fails, a default-constructed PlotConfiguration is sent instead, so
                // the hook receiver still runs.
                configuration = new PlotConfiguration();
            }
            Intent hook = new Intent(PlotUtil.packageScopedName(context, "plot.ConfigHook"));
            hook.setPackage(context.getPackageName());
            hook.putExtra("forceUpdateLocation", false);
            hook.putExtra("startPlot", false);
            hook.putExtra("plotConfiguration", configuration);
            // No "isTest" extra is set, so the receiver reads false and applies the configuration
            // instead of storing it for tests.
            context.sendBroadcast(hook);
        }
    }
}
