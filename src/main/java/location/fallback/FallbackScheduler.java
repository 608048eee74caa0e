/*
 * Requests a location once an hour through a repeating alarm, as a trigger alongside the other
 * location schedulers. handleEvent schedules the repeating broadcast and handleRequest cancels it.
 * Both build the same PendingIntent through createFallbackIntent, so the cancel matches the alarm
 * that was scheduled. When the broadcast arrives, dispatch opens a "FallbackSlcTrigger" event and
 * asks FallbackLocationDao for a location. The SlcTriggerCallback passed with that request ends
 * the event.
 */
package location.fallback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.datasync.Marker;
import app.logging.core.Preferences;
import app.system.AlarmScheduler;
import app.system.ContextProvider;
import com.calravik.retail.android.PlotBroadcastHandler;
import plot.core.BeaconCallback;
import plot.location.SlcTrigger;
import app.util.Absent;
import app.util.EventTracker;

import java.util.Collection;
import java.util.Collections;

public final class FallbackScheduler extends SlcTrigger {

    public Context context;
    public ContextProvider contextProvider;
    public AlarmScheduler alarmScheduler;

    public final FallbackLocationDao fallbackLocationDao;

    public FallbackScheduler(Context context, ContextProvider contextProvider,
                             Preferences settings, AlarmScheduler alarmScheduler,
                             FallbackLocationDao fallbackLocationDao, Marker jobs) {
        super(context, settings, jobs);
        this.context = context;
        this.contextProvider = contextProvider;
        this.alarmScheduler = alarmScheduler;
        this.fallbackLocationDao = fallbackLocationDao;
    }

    /**
     * Cancelling works because createFallbackIntent returns a PendingIntent that matches the one
     * scheduled by handleEvent: it has the same action, the same target class and request code 0.
     */
    @Override public void handleRequest(BeaconCallback start) {
        AlarmScheduler service = this.alarmScheduler;
        PendingIntent intent = createFallbackIntent();
        service.alarmManager.cancel(intent);
    }

    /**
     * distanceTrigger and start are ignored.
     */
    @Override public void handleEvent(int distanceTrigger, BeaconCallback start) {
        // Repeats every 3600 s, which is one hour.
        this.alarmScheduler
            .scheduleRepeating(3600, this.createFallbackIntent());
    }

    public final PendingIntent createFallbackIntent() {
        Intent intent = new Intent("com.calravik.fallback-slc", null,
            this.context, PlotBroadcastHandler.class);

        // FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent. LocationScheduler also
        // uses request code 0, but its action differs, so the two alarms do not replace each
        // other.
        return PendingIntent.getBroadcast(contextProvider.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override public Collection<String> getActions() {
        return Collections.singletonList("com.calravik.fallback-slc");
    }

    @Override public void dispatch(Intent intent, BeaconCallback receiver) {
        String action = intent.getAction();
        if ("com.calravik.fallback-slc".equals(action)) {
            // The receiver must be an EventTracker.EventLogger. The begin call here is paired with
            // the end call in SlcTriggerCallback.onLocation.
            EventTracker.EventLogger logger = (EventTracker.EventLogger) receiver;
            logger.begin("FallbackSlcTrigger");
            this.fallbackLocationDao.requestLocation(
                    new SlcTriggerCallback(logger), Absent.INSTANCE);
        }
    }
}
