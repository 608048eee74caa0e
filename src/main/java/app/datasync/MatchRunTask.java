/*
 * Builds the debug status page. It loads up to 20 archived match-run rows, nearest first, and
 * fills each with the time its notification was last sent. It then wraps them with the saved
 * location and run dates into a StatusSnapshot that is rendered as HTML. When no rows exist it
 * instead picks a failure reason from saved settings. In both cases the WebView reload is posted
 * to the listener activity's UI thread.
 */
package app.datasync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.CursorRow;
import app.database.NotificationStatusRepository;
import app.database.SentNotificationDao;
import app.database.SettingsStore;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;
import app.plot.integration.WebViewReloadTask;
import app.plot.model.FailureReason;
import app.plot.model.GeoPoint;
import app.plot.model.NotificationStatus;
import app.plot.model.RegionType;
import app.trigger.state.StatusSnapshot;

import app.util.PlotUtil;
import com.calravik.retail.android.ConsoleFragment;
import com.calravik.retail.android.SentNotification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MatchRunTask implements QueuedTask {
    public MatchRunTask(final MatchRunner runner, final MatchRunner.Listener listener) {
        super();
        this.owner = runner;
        this.listener = listener;
    }

    @Override
    public void execute() {
        NotificationStatusRepository repository = (NotificationStatusRepository) owner.store;
        SQLiteDatabase database = repository.database.getDatabase();
        // Rows with is_latest_match_run = 0 are the results archived by MatchRunner.completeRun,
        // ordered by their stored distance; the limit of 20 matches the list's initial capacity.
        Cursor cursor = database.rawQuery("SELECT * FROM notification_status where is_latest_match_run = 0 order by distance  asc limit ?",
                          new String[]{ Integer.toString(20)});
        Optional matches;
        try {
            ArrayList results = new ArrayList(20);

            while(cursor.moveToNext()) {
                results.add(repository.readNotificationStatus(cursor));
            }

            // An empty result becomes Absent, which sends the code to the failure-reason branch
            // below.
            if(results.isEmpty()) {
                matches = Absent.INSTANCE;
            } else {
                matches = new Present(results);
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }


        if (!matches.isAbsent()) {

            // Mutates each NotificationStatus in the list that goes into the snapshot, so the sent
            // times appear on the page.
            for (NotificationStatus notificationStatus : (List<NotificationStatus>) matches.get()) {

                MatchRunner runner = this.owner;
                String campaignId = notificationStatus.campaignId;
                // A region with no id matches the sent rows stored without one (region_id NULL).
                String regionId = notificationStatus.regionId.orElse(null);
                SQLiteDatabase sentDatabase = ((SentNotificationDao) runner.sentStore).openHelper.getDatabase();
                // The limit "1" keeps a single sent row; a null region id needs "is null", because
                // "= ?" never matches an SQL NULL.
                Cursor sentCursor = sentDatabase.query("notification_sent", SentNotificationDao.notificationColumns,
                        regionId == null ? "region_id is null and campaign_id = ? " : "region_id = ? and campaign_id = ? ",
                        regionId == null ? new String[]{campaignId} : new String[]{regionId, campaignId},
                        null, null, null, "1");

                final Optional sentNotification;
                try {
                    // CursorRow maps every returned row through NotificationRowMapper; only the
                    // first, if any, is used.
                    final ArrayList rows = (new CursorRow(SentNotificationDao.notificationColumns, sentCursor)).toList(new SentNotificationDao.NotificationRowMapper());
                    if (rows.isEmpty()) {
                        sentNotification = Absent.INSTANCE;
                    } else {
                        sentNotification = new Present(rows.get(0));
                    }
                } finally {
                    sentCursor.close();
                }

                Optional sentDate;


                // No sent row leaves lastReceived as an empty string; otherwise getDateSent, read
                // as epoch milliseconds, is shown as a time such as 14:05:09.
                if (sentNotification.isAbsent()) {
                    sentDate = Absent.INSTANCE;
                } else {
                    long dateSent = ((SentNotification) sentNotification.get()).getDateSent();
                    Date date = new Date(dateSent);
                    sentDate = new Present(date);
                }

                final SimpleDateFormat timeFormat = PlotUtil.dateFormat("HH:mm:ss");
                notificationStatus.lastReceived = sentDate.isAbsent() ? "" : timeFormat.format((Date) sentDate.get());
            }

            // These reads repeat in both branches, so the page shows location and run dates even
            // when no results exist.
            Optional<GeoPoint> lastLocation = ((SettingsStore) this.owner.prefs).getLastLocationAcquired();
            Optional<Date> geofenceRun = ((SettingsStore) this.owner.prefs).getLastMatchRunDate(RegionType.GEOFENCE);
            Optional<Date> beaconRun = ((SettingsStore) this.owner.prefs).getLastMatchRunDate(RegionType.BEACON);
            Optional<Date> externalRun = ((SettingsStore) this.owner.prefs).getLastMatchRunDate(RegionType.EXTERNAL);
            Optional<Date> fullUpdate = ((SettingsStore) this.owner.prefs).getDateSetting("PLOT_LAST_FULL_DATA_UPDATE");
            Optional<Date> quickUpdate = ((SettingsStore) this.owner.prefs).getDateSetting("PLOT_LAST_QUICK_DATA_UPDATE");
            // This constructor takes the match list; the failure branch passes a reason string in
            // its place, with the same six saved values.
            StatusSnapshot snapshot = new StatusSnapshot(matches, lastLocation, geofenceRun, beaconRun, externalRun, fullUpdate, quickUpdate);
            ConsoleFragment.NativeFragment.StatusListener statusListener = (ConsoleFragment.NativeFragment.StatusListener) this.listener;
            String html = ConsoleFragment.NativeFragment.buildStatusHtml(snapshot);
            // The HTML is built here, but the WebView reload is handed to runOnUiThread because
            // view updates belong on the UI thread.
            statusListener.activity.runOnUiThread(new WebViewReloadTask(statusListener, html));
        } else {

            String reason;
            // Checks run in order and the first hit wins; a missing debug flag counts as enabled,
            // so only an explicit false reports DEBUG_MODE_OFF.
            if (!((SettingsStore)this.owner.prefs).getBooleanSetting("PLOT_DEBUG_ENABLED").orElse(true)) {
                reason = FailureReason.DEBUG_MODE_OFF.message;
            } else if (((SettingsStore)this.owner.prefs).getStringSetting("PLOT_PUBLIC_KEY").isAbsent()) {
                reason = FailureReason.PUBLIC_TOKEN_NOT_SET.message;
            } else if (((SettingsStore)this.owner.prefs).getBooleanSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION_PERMISSION").orElse(false)) {
                reason = FailureReason.NO_LOCATION_PERMISSION.message;
            } else if (((SettingsStore)this.owner.prefs).getBooleanSetting("PLOT_MATCH_RUN_FAILED_DUE_TO_LOCATION").orElse(false)) {
                reason = FailureReason.NO_LOCATION_DETERMINED.message;
            } else {
                // With debug on, a public key set and no location failure recorded, the list is
                // taken as not loaded yet.
                reason = FailureReason.NOTIFICATIONS_NOT_LOADED_YET.message;
            }

            Optional<GeoPoint> lastLocation = ((SettingsStore) this.owner.prefs).getLastLocationAcquired();
            Optional<Date> geofenceRun = ((SettingsStore) this.owner.prefs).getLastMatchRunDate(RegionType.GEOFENCE);
            Optional<Date> beaconRun = ((SettingsStore) this.owner.prefs).getLastMatchRunDate(RegionType.BEACON);
            Optional<Date> externalRun = ((SettingsStore) this.owner.prefs).getLastMatchRunDate(RegionType.EXTERNAL);
            Optional<Date> fullUpdate = ((SettingsStore) this.owner.prefs).getDateSetting("PLOT_LAST_FULL_DATA_UPDATE");
            Optional<Date> quickUpdate = ((SettingsStore) this.owner.prefs).getDateSetting("PLOT_LAST_QUICK_DATA_UPDATE");
            StatusSnapshot snapshot = new StatusSnapshot(reason, lastLocation, geofenceRun, beaconRun, externalRun, fullUpdate, quickUpdate);
            ConsoleFragment.NativeFragment.StatusListener statusListener = (ConsoleFragment.NativeFragment.StatusListener) this.listener;
            String html = ConsoleFragment.NativeFragment.buildStatusHtml(snapshot);
            statusListener.activity.runOnUiThread(new WebViewReloadTask(statusListener, html));
        }
    }

    public final MatchRunner owner;
    public final MatchRunner.Listener listener;

}
