/*
 * When called back with the current LocationMode, builds a gzip debug export in the app cache
 * directory and reports it to the wrapped callback. It deletes any earlier plotdebug.log.gz and
 * can build device and app header lines. It then collects existing day files from seven days ago
 * through today, named through FileLogger.fileFor, and has LogExporter compress them. The callback
 * gets Present with the gzip file, or Absent when no day file exists or compression throws
 * IOException.
 */
package app.logging.files;

import android.os.Build;

import app.database.SettingsStore;
import app.system.AppInfoProvider;
import util.text.StringUtil;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;
import app.util.ResultCallback;
import plot.location.LocationMode;

import app.util.PlotUtil;
import com.calravik.retail.android.Plot;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogExportTask implements ResultCallback {
	public final LogExporter exporter;
	public final boolean includeDeviceInfo;
	public final ResultCallback callback;

	public LogExportTask(
			final LogExporter exporter,
			final boolean includeDeviceInfo,
			final ResultCallback callback) {
		this.exporter = exporter;
		this.includeDeviceInfo = includeDeviceInfo;
		this.callback = callback;
	}

	@Override
	public void onResult(final Object mode) {
		final LocationMode status = (LocationMode) mode;
		final String zipFile = StringUtil.join(new StringBuilder().append(this.exporter.context.getCacheDir()), File.separator, "plotdebug.log.gz");
		// The delete result is ignored; compressTo's FileOutputStream truncates any file that
		// remains.
		new File(zipFile).delete();

		ArrayList<File> sources = new ArrayList<>();

		if (this.exporter.clock == null) {
			throw null;
		}
		final Date date = new Date();

		/* Phone information header lines */
		List<String> lines = new ArrayList<>();

		// Without device info the preamble stays empty, so the gzip holds only log file bytes.
		if (this.includeDeviceInfo) {
			final LogExporter exporter = this.exporter;
			if (exporter.clock == null) {
				throw null;
			}
			final Date headerDate = new Date();
			// Each header line starts with the current date and time in the default locale's
			// format, followed by INFO and two spaces.
			final String prefix = DateFormat.getDateTimeInstance().format(headerDate) + " INFO  ";
			lines = new ArrayList<>();

			// An absent version is written as Not used!.
			final String googleLibVersion = exporter.googlePlayServicesVersion.isAbsent() ? "Not used!" : exporter.googlePlayServicesVersion.get().toString();
			lines.add(prefix + "Plot debug log - Phone information:");
			lines.add(prefix + " plot_status: " + (Plot.isEnabled() ? "enabled" : "disabled"));
			lines.add(prefix + " plot_version: " + Plot.getVersion());
			lines.add(prefix + " location_services: " + status.value);

			// deviceInfo must be an AppInfoProvider; any other DeviceInfo throws
			// ClassCastException here.
			lines.add(prefix + " app_name: " + ((AppInfoProvider)exporter.deviceInfo).getAppName());
			lines.add(prefix + " app_version: " + ((AppInfoProvider)exporter.deviceInfo).getAppVersion());

			if ((AppInfoProvider)exporter.deviceInfo == null) {
				throw null;
			}

			String platformNameKey = prefix + " platform: ";
			// The platform line always reads Android.
			String platformName = ANDROID_ID;
			lines.add(platformNameKey + platformName);

			if ((AppInfoProvider)exporter.deviceInfo == null) {
				throw null;
			}

			// A null release string is written as unknown.
			String sdkVersion = Build.VERSION.RELEASE == null ? UNKNOWN_VALUE : Build.VERSION.RELEASE;
			String platformVersionKey = prefix + " platform_version: ";
			lines.add(platformVersionKey + sdkVersion);
			lines.add(prefix + " framework: " + ((AppInfoProvider)exporter.deviceInfo).getFrameworkName());
			lines.add(prefix + " framework_version: " + ((AppInfoProvider)exporter.deviceInfo).getFrameworkVersion());

			lines.add(prefix + " hardware_manufacturer: " + ((AppInfoProvider)exporter.deviceInfo).getManufacturer());
			lines.add(prefix + " hardware_model: " + ((AppInfoProvider)exporter.deviceInfo).getModel());

			// The filter and geotrigger flags are true when a receiver for that action resolves in
			// the app's context; the notification handler flag counts open receivers instead.
			lines.add(prefix + " has_notification_filter: " + !AppInfoProvider.resolveReceiver("plot.FilterNotifications", Absent.INSTANCE, ((AppInfoProvider)exporter.deviceInfo).context).isAbsent());
			lines.add(prefix + " has_custom_notification_handler: " + (PlotUtil.countOpenReceivers(((AppInfoProvider)exporter.deviceInfo).context) > 0));
			lines.add(prefix + " has_custom_geotrigger_handler: " + !AppInfoProvider.resolveReceiver("plot.HandleGeotriggers", Absent.INSTANCE, ((AppInfoProvider)exporter.deviceInfo).context).isAbsent());

			lines.add(prefix + " google_play_services_library_version: " + googleLibVersion);

			final String key = prefix + " combined_monitoring: ";
			// preferences must be a SettingsStore; a missing PLOT_USE_AWARENESS setting is written
			// as false.
			final String value = String.valueOf(((SettingsStore)exporter.preferences).getBooleanSetting("PLOT_USE_AWARENESS").orElse(false));
			lines.add(key + value);
		}

		/* Collect the log files of the past week */
		for (int i = -LogExporter.MAX_DAYS; i <= 0; i++) {
			// i runs from -7 to 0, so eight days are checked, oldest first; i = -7 is now minus
			// 604,800,000 ms.
			final Date singleDate = new Date(date.getTime() + (LogExporter.DAY_MILLISECONDS * i));
			final LogExporter exporter = this.exporter;
			final File file = FileLogger.fileFor(exporter.filePrefix, exporter.fileSuffix, singleDate);
			if (file.exists()) {
				sources.add(file);
			}
		}

		// With no day file the callback gets Absent and no gzip is written, even if header lines
		// were built.
		if (sources.isEmpty()) {
			this.callback.onResult(Absent.INSTANCE);
			return;
		}

		Optional<File> result;
		try {
			// Header lines come first, then the day files in date order, oldest first.
			this.exporter.compressTo(lines, sources, zipFile);
			result = new Present<>(new File(zipFile));
		} catch (final IOException e) {
			// Only IOException is turned into Absent; other exceptions propagate to the caller and
			// the callback is not called.
			PlotUtil.logError(this.exporter.context, TAG, "Failed to mail log.", e);
			result = Absent.INSTANCE;
		}
		this.callback.onResult(result);
	}

	private static final String TAG = "PublicLogExporter";
	private static final String ANDROID_ID = "Android";
	private static final String UNKNOWN_VALUE = "unknown";
}
