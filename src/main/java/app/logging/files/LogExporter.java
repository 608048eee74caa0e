/*
 * Holds the clock, device info, location source, preferences, Android context, file naming and
 * Play services version that LogExportTask reads while building an export. compressTo writes the
 * export itself, streaming preamble lines and then each source file's bytes into one gzip file.
 */
package app.logging.files;

import android.content.Context;

import app.logging.core.DeviceInfo;
import app.logging.core.Preferences;
import app.system.UtcClock;
import app.util.Optional;
import plot.location.LocationStateSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class LogExporter {
	public final UtcClock clock;
	public final DeviceInfo deviceInfo;
	public final LocationStateSource locationStateSource;
	public final Preferences preferences;
	public final Context context;
	public final String filePrefix;
	public final String fileSuffix;
	/**
	 * Absent when Play services are not used; the export header then prints Not used!.
	 */
	public final Optional<Integer> googlePlayServicesVersion;

	public LogExporter(
			final UtcClock clock,
			final DeviceInfo deviceInfo,
			final LocationStateSource locationStateSource,
			final Preferences preferences,
			final Context context,
			final String filePrefix,
			final String fileSuffix,
			final Optional<Integer> googlePlayServicesVersion) {

		// All dependencies except preferences, filePrefix and fileSuffix are required; a null one
		// throws NullPointerException.
		if (clock == null) {
			throw null;
		} else if (deviceInfo == null) {
			throw null;
		} else if (locationStateSource == null) {
			throw null;
		} else if (context == null) {
			throw null;
		} else if (googlePlayServicesVersion == null) {
			throw null;
		} else {
			this.clock = clock;
			this.deviceInfo = deviceInfo;
			this.locationStateSource = locationStateSource;
			this.preferences = preferences;
			this.context = context;
			this.filePrefix = filePrefix;
			this.fileSuffix = fileSuffix;
			this.googlePlayServicesVersion = googlePlayServicesVersion;
		}
	}

	/**
	 * Produces one gzip stream, not a zip archive: each preamble line is UTF-8 followed by a
	 * newline, then every source's raw bytes follow with no separator. An existing file at zipFile
	 * is truncated, and an IOException from any source propagates after the finally block closes
	 * the streams.
	 */
	public final void compressTo(final List<String> preamble, final List<File> sources, final String zipFile) throws IOException {
		final FileOutputStream fos = new FileOutputStream(zipFile);
		final GZIPOutputStream gos = new GZIPOutputStream(fos);

		try {
			final Charset utf8 = Charset.forName("UTF-8");
			for (final String s : preamble) {
				gos.write(s.getBytes(utf8));
				gos.write("\n".getBytes(utf8));
			}

			for (final File file : sources) {
				final FileInputStream fis = new FileInputStream(file);
				try {
					final byte[] buf = new byte[1024];
					int offset;
					// read returns the number of bytes filled, so only that many are written, and
					// -1 ends the file; a 2,500-byte file is copied as 1024, 1024 and 452.
					while ((offset = fis.read(buf, 0, buf.length)) != -1) {
						gos.write(buf, 0, offset);
					}
				} finally {
					// Each input is closed even when copying it throws.
					fis.close();
				}
			}
		} finally {
			// finish writes the gzip trailer; close then closes the file stream, which is closed
			// even when writing the trailer fails.
			try {
				gos.finish();
				gos.close();
			} finally {
				fos.close();
			}
		}
	}

	/**
	 * Days back that LogExportTask searches; its inclusive loop makes this eight day files.
	 */
	static final int MAX_DAYS = 7;
	/**
	 * 86,400,000 ms; the int product fits and is widened to long.
	 */
	static final long DAY_MILLISECONDS = 24 * 60 * 60 * 1000;
}
