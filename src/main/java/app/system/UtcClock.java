/*
 * Returns a fresh Calendar set to the current instant, with its time zone set to UTC.
 */
package app.system;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class UtcClock {
    public Calendar utcNow() {
        Calendar now = Calendar.getInstance();
        now.setTimeZone(TimeZone.getTimeZone("UTC"));
        now.setTime(new Date());
        return now;
    }
}
