/*
 * Manages alarm-driven jobs that are broadcasts to PlotBroadcastHandler, and handles those
 * broadcasts when they arrive. start cancels the data update and dwell alarms. stop schedules the
 * repeating data update and is also run by the initialize broadcast. setEnabled and setInterval
 * replace the retry and dwell alarms. All pending intents use request code 0 and differ only by
 * action, which keeps them apart. Data update, retry and dwell broadcasts each create a trigger
 * context, pass it to the inherited listener's onUnavailable, then expire it.
 */
package location.fallback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import plot.core.BeaconCallback;
import plot.core.ReceiverRegistry;
import app.datasync.Marker;
import app.datasync.TriggerContextStore;
import plot.location.LocationSource;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.system.AlarmScheduler;
import app.util.Optional;

import com.calravik.retail.android.PlotBroadcastHandler;

import java.util.Arrays;
import java.util.Collection;

public class PlotJobScheduler extends LocationSource implements ReceiverRegistry {

    public final Context context;
    public final AlarmScheduler alarmScheduler;
    public final Marker dispatcher;

    public PlotJobScheduler(Context context, AlarmScheduler alarmScheduler, Marker dispatcher) {
        this.context = context;
        this.alarmScheduler = alarmScheduler;
        this.dispatcher = dispatcher;
    }

    // Returns a new pending intent only when none exists yet for this action, otherwise null.
    public final PendingIntent createPendingIntent(String intentName) {
        Intent intent = new Intent(intentName, null, context, PlotBroadcastHandler.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent == null) {
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            return null;
        }
    }

    @Override
    public void start() {
        cancelJob("com.calravik.job.dataupdate");
        cancelJob("com.calravik.job.dwell");
    }

    // Cancels the scheduled alarm of the action and drops its pending intent, so that a later
    // createPendingIntent builds (and stop() schedules) a fresh one.
    public final void cancelJob(String intentName) {
        Intent intent = new Intent(intentName, null, context, PlotBroadcastHandler.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            alarmScheduler.alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself, not only its alarm, makes later FLAG_NO_CREATE
            // lookups return null for this action.
            pendingIntent.cancel();
        }
    }

    @Override
    public void stop() {
        PendingIntent pendingIntent = createPendingIntent("com.calravik.job.dataupdate");
        // Null means the data update intent already exists, so a second stop does not add another
        // repeating alarm. After start has cancelled it, the next stop schedules again.
        if (pendingIntent != null) {
            // 60 * 60 * 4 gives 14400 as the repeat interval passed to the scheduler.
            alarmScheduler.scheduleRepeating(60 * 60 * 4, pendingIntent);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        Intent intent = new Intent("com.calravik.job.dataupdate-retry", null, context, PlotBroadcastHandler.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The retry alarm is always cancelled first. setEnabled(false) therefore only clears it,
        // and setEnabled(true) schedules one alarm at 1800 (60 * 30) rather than adding a second.
        alarmScheduler.alarmManager.cancel(pendingIntent);

        if (enabled) {
            alarmScheduler.scheduleAt(60 * 30, pendingIntent);
        }
    }

    @Override
    public void setInterval(long interval) {
        Intent intent = new Intent("com.calravik.job.dwell", null, context, PlotBroadcastHandler.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmScheduler.alarmManager.cancel(pendingIntent);

        // Zero or a negative interval leaves the dwell alarm cancelled; any positive value
        // schedules it again.
        if (interval > 0) {
            alarmScheduler.scheduleAt(interval, pendingIntent);
        }
    }

    @Override
    public Collection<String> getActions() {
        // These four actions are the ones dispatch tells apart; data update and retry share one
        // branch.
        return Arrays.asList("com.calravik.job.dataupdate", "com.calravik.job.dwell", "com.calravik.job.dataupdate-retry", "com.calravik.work-initialize");
    }

    @Override
    public void dispatch(Intent intent, BeaconCallback logger) {
        final String action = intent.getAction();

        if ("com.calravik.job.dataupdate".equals(action) || "com.calravik.job.dataupdate-retry".equals(action)) {
            final Optional<PlotContext> plotContext = ((TriggerContextStore) dispatcher).createContext(TriggerSource.TRIGGER_JOB, PlotJobScheduler.class);
            // listener is inherited from LocationSource. The context is expired as soon as this
            // call returns.
            listener.onUnavailable(logger, plotContext);
            ((TriggerContextStore) dispatcher).expireContexts(plotContext);

        } else if ("com.calravik.job.dwell".equals(action)) {
            final Optional<PlotContext> plotContext = ((TriggerContextStore) dispatcher).createContext(TriggerSource.TRIGGER_JOB, PlotJobScheduler.class);
            // A dwell check is a match run: it offers the regions whose dwell time has passed.
            listener.onUnavailable(logger, plotContext);
            ((TriggerContextStore) dispatcher).expireContexts(plotContext);
        } else if ("com.calravik.work-initialize".equals(action)) {
            // Initialization schedules the periodic data update.
            stop();
        }
    }
}
