/*
 * Runs a scheduled WorkManager job by sending an internal broadcast to PlotBroadcastHandler that
 * carries the job's work name.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.util.PlotUtil;

/**
 * Forwards scheduled work to {@link PlotBroadcastHandler}.
 */
public final class PlotWorker extends Worker {

    public PlotWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            // Reading the raw input map lets a missing or non-string "work-name" become null
            // instead of failing the job.
            Object workNameObj = getInputData().getKeyValueMap().get("work-name");
            String workName = (workNameObj instanceof String ? (String) workNameObj : null);
            Intent intent = new Intent("com.calravik.work-trigger", null, getApplicationContext(),
                    PlotBroadcastHandler.class);
            intent.putExtra("extra-work-name", workName);
            PlotUtil.sendInternal("TaskService", getApplicationContext(), intent);
        } catch (Exception e) {
            PlotUtil.logError(getApplicationContext(), "TaskService", "Failed to run scheduled task", e);
            return new ListenableWorker.Result.Failure();
        }
        // The job reports success once the broadcast is sent; only an exception while building or
        // sending it gives Failure.
        return new ListenableWorker.Result.Success(Data.EMPTY);
    }
}
