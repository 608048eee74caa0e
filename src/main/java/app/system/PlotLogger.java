package app.system;

import android.util.Log;

import app.logging.core.Logger;
import app.util.Optional;
import util.text.StringUtil;

/**
 * Prefixes every tag with "Plot/". Errors and warnings reach the Android log, debug output is
 * dropped.
 */
public final class PlotLogger implements Logger {
    @Override
    public void debug(String str, String str2, Optional<Throwable> optional) {
        // Debug messages are not written to the log.
        String tag = "Plot/" + str;
        // The throwable is read but discarded, so debug never writes anything.
        optional.orElse(null);
    }

    @Override
    public void error(String str, String str2, Optional<Throwable> optional) {
        Log.e(StringUtil.concat("Plot/", str), str2, optional.orElse(null));
    }

    @Override
    public void warn(String str, String str2, Optional<Throwable> optional) {
        Log.w(StringUtil.concat("Plot/", str), str2, optional.orElse(null));
    }
}
