/*
 * Sends a heartbeat event at most once per UTC calendar day, checked whenever the location state
 * becomes available or unavailable. If no heartbeat is stored for today, it registers a
 * HeartbeatCallback with the location source. That callback builds the value map and hands it to
 * an inner callback, which logs the "heartbeat" event and saves the current date as the new
 * last-heartbeat date.
 */
package app.matching;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import plot.core.BeaconCallback;
import app.database.SettingsStore;
import app.database.SqlEventStore;
import plot.location.LocationObserver;
import plot.location.LocationStateSource;
import app.logging.core.EventStore;
import app.logging.core.Preferences;
import app.plot.model.PlotContext;
import app.system.UtcClock;
import app.util.Optional;
import app.util.ResultCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class HeartbeatReporter implements LocationObserver {

    public final EventStore eventStore;

    public final UtcClock clock;

    public final NotificationManagerCompat notificationManager;

    public final Preferences settings;

    public final LocationStateSource locationSource;

    public final Context context;

    public HeartbeatReporter(
        EventStore eventStore,
        UtcClock clock, NotificationManagerCompat notificationManager,
        Preferences settings,
        LocationStateSource locationSource, Context context) {
        this.eventStore = eventStore;
        this.clock = clock;
        this.notificationManager = notificationManager;
        this.settings = settings;
        this.locationSource = locationSource;
        this.context = context;
    }

    /**
     * Due when no date is stored or the stored date falls on another day; for example, 23:50 then
     * 00:10 the next day counts as due.
     */
    public final void sendHeartbeatIfDue() {
        Optional<Date> lastHeartbeatDate = ((SettingsStore) this.settings)
            .getDateSetting("PLOT_LAST_HEARTBEAT_DATE");
        boolean due = true;
        if (!lastHeartbeatDate.isAbsent()) {
            Date lastHeartbeat = lastHeartbeatDate.get();
            Calendar now = this.clock.utcNow();
            // The stored date is read in now's (UTC) time zone, so both days end at midnight UTC.
            Calendar last = Calendar.getInstance(now.getTimeZone());
            last.setTime(lastHeartbeat);
            // Comparing the year as well keeps the same day-of-year in different years from
            // counting as the same day.
            if (last.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                last.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                due = false;
            }
        }
        if (due) {
            final ResultCallback callback = new ResultCallback() {
                @Override
                public void onResult(Object data) {
                    // Receives the map that HeartbeatCallback builds.
                    HashMap hashMap = (HashMap) data;
                    ((SqlEventStore) HeartbeatReporter.this.eventStore).logEvent("heartbeat",
                        new Date(),
                        hashMap);

                    SettingsStore settingsStore = (SettingsStore) HeartbeatReporter.this.settings;
                    Date timestamp = new Date();
                    // Saved with the store's own dateFormat, so getDateSetting can parse it on the
                    // next check.
                    settingsStore.putSetting(
                        "PLOT_LAST_HEARTBEAT_DATE",
                        settingsStore.dateFormat.format(timestamp)
                    );
                }
            };
            // Nothing is recorded until this listener delivers a result; only then is the date
            // written.
            this.locationSource.registerStateListener(new HeartbeatCallback(this, callback));
        }
    }

    /**
     * Both transitions run the same once-a-day check.
     */
    @Override
    public void onAvailable(BeaconCallback callback, Optional<PlotContext> context) {
        this.sendHeartbeatIfDue();
    }

    @Override
    public void onUnavailable(BeaconCallback callback, Optional<PlotContext> context) {
        this.sendHeartbeatIfDue();
    }
}
