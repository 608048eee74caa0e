package app.system;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Gives the current moment as a calendar fixed to UTC, independent of the device zone.
 */
public final class UtcClock {
    public Calendar utcNow() {
        Calendar instance = Calendar.getInstance();
        instance.setTimeZone(TimeZone.getTimeZone("UTC"));
        instance.setTime(new Date());
        return instance;
    }
}
