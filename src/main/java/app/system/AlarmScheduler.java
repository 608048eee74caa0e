package app.system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;

/**
 * Schedules alarms on the elapsed-realtime clock, which is unaffected by wall-clock changes and
 * does not wake the device.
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
    public void scheduleAt(long j, PendingIntent pendingIntent) {
        this.clock.getClass();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        this.alarmManager.set(2, (j * 1000) + elapsedRealtime, pendingIntent);
    }

    /**
     * Both the first delay and the interval equal j seconds, and the inexact timing lets the
     * system batch the alarms.
     */
    public void scheduleRepeating(long j, PendingIntent pendingIntent) {
        this.clock.getClass();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        AlarmManager alarmManager = this.alarmManager;
        alarmManager.setInexactRepeating(2, (1000 * j) + elapsedRealtime, 1000 * j, pendingIntent);
    }
}
