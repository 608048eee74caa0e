/*
 * Forwards error and warning calls that carry a throwable to a crash-reporting class looked up by
 * reflection, with a limit on reports per instance. Both error and warn go through
 * reportIfAllowed, which checks failureCount before calling reportToCrashlytics. Debug calls are
 * dropped, and the tag argument is never used.
 */
package app.geofence.monitor;

import android.util.Log;

import app.logging.core.Logger;
import app.util.Optional;

import java.lang.reflect.InvocationTargetException;

public class CrashReporter implements Logger {

    /**
     * Incremented before each report, so a report that fails still uses up one of the five slots.
     */
    public int failureCount = 0;

    // Looks up Crashlytics by reflection; does nothing when it is not present.
    public final void reportToCrashlytics(String msg, Throwable throwable) {
        try {
            Class<?> crashlytics = Class.forName("c.d.a.a");

            // Both methods are invoked as static methods, with a null receiver. If log is found
            // but logException is not, only the message is recorded.
            crashlytics.getMethod("log", String.class).invoke(null, "Plot error: " + msg);
            crashlytics.getMethod("logException", Throwable.class).invoke(null, throwable);

        } catch (ClassNotFoundException e) {

        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }
    }

    @Override
    public void error(String tag, String format, Optional<Throwable> t) {
        reportIfAllowed(format, t);
    }

    @Override
    public void warn(String tag, String format, Optional<Throwable> t) {
        reportIfAllowed(format, t);
    }

    // Reports at most five throwables.
    public final void reportIfAllowed(String format, Optional<Throwable> t) {
        try {
            // Calls without a throwable are neither reported nor counted. Counts 0 to 4 pass, so
            // the sixth throwable onward is ignored.
            if (!t.isAbsent() && failureCount < 5) {
                failureCount++;
                reportToCrashlytics(format, t.get());
            }
        } catch (Throwable e) {
            // Anything not caught inside reportToCrashlytics, such as an error while loading the
            // class, ends up here and only reaches the Android log.
            Log.w("PLOT", "Failed to send message to Crashlytics", e);
        }
    }

    @Override
    public void debug(String tag, String format, Optional<Throwable> t) {

    }
}
