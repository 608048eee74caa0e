package app.system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;

/**
 * Schedules alarms on the elapsed-realtime clock, which is unaffected by wall-clock changes, and
 * wakes the device when they fire.
 */
public final class AlarmScheduler {
    public final AlarmManager alarmManager;
    public final UtcClock clock;

    public AlarmScheduler(AlarmManager alarmManager, UtcClock utcClock) {
        this.alarmManager = alarmManager;
        this.clock = utcClock;
    }

    /**
     * The delay is in seconds; for example, 60 fires about 60000 ms after now.
     */
    public void scheduleAt(long delaySeconds, PendingIntent pendingIntent) {
        this.clock.getClass();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        this.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, (delaySeconds * 1000) + elapsedRealtime, pendingIntent);
    }

    /**
     * Both the first delay and the interval equal intervalSeconds, and the inexact timing lets the
     * system batch the alarms.
     */
    public void scheduleRepeating(long intervalSeconds, PendingIntent pendingIntent) {
        this.clock.getClass();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        this.alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, (1000 * intervalSeconds) + elapsedRealtime, 1000 * intervalSeconds, pendingIntent);
    }
}
