/*
 * Writes each log call as one timestamped line to a per-day file named by fileFor from prefix,
 * date and suffix. log builds the line and, on the day's first write, deletes older day files
 * before creating the new one. appendLine then appends the line and any error, moving the work to
 * a background task when called on the main thread.
 */
package app.logging.files;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import app.logging.core.Logger;
import app.system.UtcClock;
import util.text.StringUtil;
import app.util.Optional;

import app.util.PlotUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileLogger implements Logger {
	public final String filePrefix;
	public final String fileSuffix;
	public final UtcClock clock;
	public final DateFormat dateFormat;
	/**
	 * Set when creating or appending to the day's file throws IOException; nothing in this class
	 * clears it.
	 */
	public boolean failed = false;

	public FileLogger(final UtcClock clock, final String filePrefix, final String fileSuffix) {
		if (clock == null || filePrefix == null) {
			throw new IllegalArgumentException();
		}

		this.clock = clock;
		this.filePrefix = filePrefix;
		this.fileSuffix = fileSuffix;
		this.dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
	}

	@Override
	public void debug(final String tag, final String message, final Optional<Throwable> error) {
		// The tag is not written; only level, message and error reach the file.
		log("DEBUG", message, error);
	}

	@Override
	public void error(final String tag, final String message, final Optional<Throwable> error) {
		log("ERROR", message, error);
	}

	@Override
	public void warn(final String tag, final String message, final Optional<Throwable> error) {
		log("WARN", message, error);
	}

	public final void log(
			final String level,
			final String message,
			final Optional<Throwable> error) {
		if (this.clock == null) {
			throw null;
		}

		final Date date = new Date();
		// The line starts with the timestamp in yyyy-MM-dd HH:mm:ss Z format (US locale) and the
		// level name, then the message is joined on with a space.
		final String newLine = StringUtil.join(new StringBuilder().append(this.dateFormat.format(date)).append(" ").append(level), " ", message);
		final File file = fileFor(this.filePrefix, this.fileSuffix, date);

		/* file does not exist -> create a new one for today
		 * (also delete old log files that are 7 to 36 days old) */
		if (!file.exists()) {
			// Runs only when today's file is missing, so cleanup happens once per new day file; i
			// = 7 removes the file dated a week ago, i = 36 the oldest checked. Files 1 to 6 days
			// old are kept, and files older than 36 days are never reached.
			for (int i = 7; i < 37; i++) {
				final Date old = new Date(date.getTime() - (DAY_MILLISECONDS * i));
				final File oldfile = fileFor(this.filePrefix, this.fileSuffix, old);
				if (oldfile.exists()) {
					oldfile.delete();
				}
			}
			try {
				file.createNewFile();
			} catch (final IOException ignored) {
				// If today's file cannot be created, the message is dropped.
				this.failed = true;
				return;
			}
		}

		try {
			appendLine(file, newLine, error);
		} catch (final IOException ignored) {
			this.failed = true;
		}
	}

	public final void appendLine(
		final File file,
		final String line,
		final Optional<Throwable> error
	) throws IOException {
		// On the main thread the same call is handed to an AsyncTask, where this check is false
		// and the else branch writes; failures there go only to Logcat and do not set failed.
		final boolean onMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
		if (onMainThread) {
			PlotUtil.execute(
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(final Void... errors) {
						try {
							appendLine(file, line, error);
						} catch (final Exception e) {
							Log.e(FILE_LOG_TAG, "Failed to log message", e);
						}
						return null;
					}
				},
				new Void[0]
			);
		} else {
			// FileWriter with true opens in append mode, keeping earlier lines of the day; the
			// finally block closes and flushes even when writing the error throws.
			final BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
			try {
				buf.append(line);
				buf.newLine();
				if (!error.isAbsent()) {
					final Throwable throwable = error.get();
					// Network errors get a tab and their message only; other throwables get a full
					// stack trace.
					if (PlotUtil.isNetworkError(throwable)) {
						buf.write("\t" + throwable.getMessage());
					} else {
						throwable.printStackTrace(new PrintWriter(buf));
					}
					buf.newLine();
				}
			} finally {
				buf.close();
			}
		}
	}

	/**
	 * The name comes from the prefix (through StringUtil.prefixed with an underscore), the day as
	 * yyyy-MM-dd in the default time zone, and the suffix. A new formatter is made per call, so
	 * none is shared between threads.
	 */
	public static File fileFor(final String filePrefix, final String fileSuffix, final Date date) {
		final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		return new File(StringUtil.prefixed(filePrefix, "_").append(fileDateFormat.format(date)).append(fileSuffix).toString());
	}

	/**
	 * 86,400,000 ms, used for the cleanup day offsets.
	 */
	private static final long DAY_MILLISECONDS = 24 * 60 * 60 * 1000;
	private static final String FILE_LOG_TAG = "PLOT/FileLog";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
}
