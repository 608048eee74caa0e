/*
 * Sends error and warning messages to Android's Log under tags prefixed with Plot/, so tag Geo
 * becomes Plot/Geo, and attaches the throwable when one is present.
 */
package app.system;

import android.util.Log;

import app.logging.core.Logger;
import app.util.Optional;
import util.text.StringUtil;

public final class PlotLogger implements Logger {
    @Override
    public void debug(String tag, String message, Optional<Throwable> throwable) {
        // Debug messages are not written to the log.
        String plotTag = "Plot/" + tag;
        throwable.orElse(null);
    }

    @Override
    public void error(String tag, String message, Optional<Throwable> throwable) {
        // Absent throwables become null, which Log accepts as no stack trace.
        Log.e(StringUtil.concat("Plot/", tag), message, throwable.orElse(null));
    }

    @Override
    public void warn(String tag, String message, Optional<Throwable> throwable) {
        Log.w(StringUtil.concat("Plot/", tag), message, throwable.orElse(null));
    }
}
