/*
 * Turns matched regions into posted notifications or handled geotriggers, and processes the
 * internal intents that come back from app-side filter receivers and from notification clicks.
 * sendMatches skips regions in cooldown, then either shows or handles each match at once or
 * batches it into an intent for an app receiver resolved by name; that receiver answers through
 * dispatch with the chosen items, which are reloaded from the notification store, checked again
 * and shown or handled. Showing or handling a match logs an event, adds a leave request for
 * non-exit triggers and stores segmentation history, the last-match timestamp, sent or opened
 * state and cooldown start times, which isInCooldown reads on later runs. The trigger context is
 * closed before a batch intent is built and expired once its reply is processed, and
 * updateDwelling keeps the dwelling table in step with the regions currently matched.
 */
package app.matching;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import app.database.NotificationStore;
import app.database.NotificationsOpenedStore;
import app.database.RegionStateStore;
import app.database.SegmentationHistoryWriter;
import app.database.SentNotificationDao;
import app.database.SettingsStore;
import app.database.SqlEventStore;

import app.datasync.Marker;
import app.datasync.MatchRunner;
import app.datasync.TriggerContextStore;
import app.datasync.TriggerMarker;

import app.logging.core.CooldownStore;
import app.logging.core.NotificationRepository;
import app.logging.core.EventStore;
import app.logging.core.NotificationPoster;
import app.logging.core.Preferences;
import app.logging.core.DeviceInfo;
import app.logging.core.OpenedNotifications;

import app.plot.model.CooldownGroup;
import app.plot.model.DwellEntry;
import app.plot.model.FailureReason;
import app.plot.model.PlotContext;
import app.plot.model.Region;
import app.plot.model.RegionType;
import app.plot.model.TriggerSource;

import app.system.AppInfoProvider;
import app.system.AppLinkLauncher;
import app.system.NotificationIntentFactory;
import app.system.Options;
import app.system.UtcClock;

import app.util.EventTracker;
import app.util.GeotriggerFactorySource;
import app.util.NotificationFactorySource;
import app.util.Optional;

import plot.core.BeaconCallback;
import plot.core.BroadcastCallTask;
import plot.core.ReceiverRegistry;

import plot.launch.ActivityLaunchRequest;
import plot.location.LocationRequester;

import app.util.PlotUtil;
import com.calravik.retail.android.BaseTrigger;
import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Serves the four internal actions returned by getActions through dispatch. Many collaborators are
 * typed as interfaces but cast to concrete store classes where they are used, so each object
 * passed to the constructor must be of the matching concrete class or that call throws
 * ClassCastException.
 */
public final class CommonMatchingService implements ReceiverRegistry {
    public final Options options;
    public final NotificationRepository notificationRepository;
    public final OpenedNotifications openedNotificationsRepository;
    /**
     * Holds both the dwelling rows read and written by updateDwelling and the leave requests added
     * when a non-exit match is shown or handled.
     */
    public final RegionStateStore dwellingDao;
    public final Marker contextStore;
    public final Preferences preferenceSource;
    public final DeviceInfo deviceInfo;
    public final AppLinkLauncher appLinkHandler;
    public final UtcClock calendarProvider;
    public final Context context;
    public final EventStore eventStore;
    public final SegmentationHistoryWriter segmentationHistoryWriter;
    public final ActivityLaunchRequest landingPageLauncher;
    public final NotificationPoster notificationPoster;
    /**
     * Read by isInCooldown and written by showNotification and handleGeotrigger, always through a
     * cast to app.database.CooldownRepository.
     */
    public final CooldownStore cooldownRepository;
    public final NotificationFactorySource notificationFactorySource;
    public final GeotriggerFactorySource geotriggerFactorySource;
    public final app.logging.core.SentNotificationStore sentNotificationRepository;
    /**
     * Used in dispatch only to create a logger before the open-notification broadcast.
     */
    public final EventTracker wakeLockSource;
    /**
     * Cast to MatchRunner wherever it is used; its enabled flag and isEligible decide whether
     * failure reasons are recorded.
     */
    public final TriggerMarker matchRunner;
    /**
     * The only non-final field; the clicked branch of dispatch uses it to request a location after
     * a notification is opened.
     */
    public LocationRequester locationRequester;

    /**
     * Stores every dependency as given with no checks, so a null collaborator fails only when the
     * first method that uses it runs.
     */
    public CommonMatchingService(final Options options, final NotificationRepository notificationRepository,
        final RegionStateStore dwellingDao, final OpenedNotifications openedNotificationsRepository,
        final app.logging.core.SentNotificationStore sentNotificationRepository, final ActivityLaunchRequest landingPageLauncher,
        final AppLinkLauncher appLinkHandler, final NotificationPoster notificationPoster,
        final UtcClock calendarProvider, final Preferences preferenceSource,
        final EventStore eventStore, final DeviceInfo deviceInfo,
        final CooldownStore cooldownRepository,
        final NotificationFactorySource notificationFactorySource,
        final GeotriggerFactorySource geotriggerFactorySource,
        final EventTracker wakeLockSource, final Context context,
        final SegmentationHistoryWriter segmentationHistoryWriter, final TriggerMarker matchRunner,
        final Marker contextStore, final LocationRequester locationRequester) {
        this.options = options;
        this.notificationRepository = notificationRepository;
        this.dwellingDao = dwellingDao;
        this.openedNotificationsRepository = openedNotificationsRepository;
        this.sentNotificationRepository = sentNotificationRepository;
        this.landingPageLauncher = landingPageLauncher;
        this.appLinkHandler = appLinkHandler;
        this.eventStore = eventStore;
        this.calendarProvider = calendarProvider;
        this.context = context;
        this.notificationPoster = notificationPoster;
        this.preferenceSource = preferenceSource;
        this.deviceInfo = deviceInfo;
        this.cooldownRepository = cooldownRepository;
        this.notificationFactorySource = notificationFactorySource;
        this.geotriggerFactorySource = geotriggerFactorySource;
        this.wakeLockSource = wakeLockSource;
        this.segmentationHistoryWriter = segmentationHistoryWriter;
        this.matchRunner = matchRunner;
        this.contextStore = contextStore;
        this.locationRequester = locationRequester;
    }

    /**
     * Handles one batch of matched regions: regions in cooldown are skipped, the rest become a
     * Geotrigger or a FilterableNotification with a fresh id. Without a resolved app receiver each
     * item is handled or shown at once; with one, items are collected and sent in a single intent
     * per kind, the notification batch before the geotrigger batch. beaconCallback must be an
     * EventTracker.EventLogger whenever a batch is built, since its lockIndex is read through that
     * cast.
     */
    public void sendMatches(final List<Region> triggers, final BeaconCallback beaconCallback, final Optional<PlotContext> context) {
        // Empty when resolveReceiver finds no receiver for the name; that empty case is what makes
        // notifications show directly below.
        Optional filterNotificationsClazz = AppInfoProvider
            .resolveReceiver("plot.FilterNotifications", context, ((AppInfoProvider) deviceInfo).context);
        final Optional handleGeoTriggersClazz = AppInfoProvider
            .resolveReceiver("plot.HandleGeotriggers", context, ((AppInfoProvider) deviceInfo).context);
        ArrayList<FilterableNotification> notifications = new ArrayList<>();
        ArrayList<Geotrigger> geoTriggers = new ArrayList<>();
        // Both settings default to 0 when unset; a small icon of 0 later falls back to the app
        // icon or a stock star in showNotification.
        int smallIcon = ((SettingsStore) preferenceSource).getIntSetting("PLOT_SMALL_ICON").orElse(0);
        int accentColor = ((SettingsStore) preferenceSource).getIntSetting("PLOT_ACCENT_COLOR").orElse(0);
        for (final Region trigger : triggers) {
            // Checked before an id is made, so a region in cooldown leaves no event, sent record
            // or offered mark behind.
            if (isInCooldown(trigger)) {
                String type = trigger.geotrigger ? "geotrigger" : "notification";
                PlotUtil.logDebug(this.context, context, "CommonMatchingService", "Not sending %s %s, because of cooldown period.",
                    type, trigger.getId());
                continue;
            }

            // A random UUID per match, so the same region matched in two calls gets two different
            // ids.
            String id = UUID.randomUUID().toString();
            if (trigger.geotrigger) {
                Geotrigger geotrigger = geotriggerFactorySource.create(trigger, id);

                PlotUtil.logDebug(this.context, context, "CommonMatchingService", "Geotrigger sent %s: %s - %s", geotrigger.getId(), geotrigger.getName(),
                    geotrigger.getData());

                Date dateSent = new Date();

                // Initial capacity 2 covers the two fixed keys; addPayload may add further entries
                // from the match payload.
                final Map<String, String> message = new HashMap<>(2);
                message.put("geotrigger_id", geotrigger.getId());
                message.put("match_id", geotrigger.getMatchId());
                ((SqlEventStore) eventStore).addPayload(message, geotrigger.getMatchPayload());
                ((SqlEventStore) eventStore).logEventWithContext("geotrigger_sent", dateSent, message, context);
                long dateSentInMillis = dateSent.getTime();

                ((SentNotificationDao) sentNotificationRepository).markSent(geotrigger, dateSentInMillis);
                // With no geotrigger receiver the match is handled in place and gets cooldowns and
                // history at once; otherwise that happens only after the receiver replies through
                // dispatch.
                if (handleGeoTriggersClazz.isAbsent()) {
                    handleGeotrigger(geotrigger, trigger.cooldownGroups, trigger.triggerIds, context);
                } else {
                    geoTriggers.add(geotrigger);
                }
            } else {
                FilterableNotification notification = notificationFactorySource.create(trigger, id, smallIcon, accentColor);

                // Landing-page and app-link notifications are never sent to the filter receiver,
                // even when one exists; only plain notifications can be batched.
                if (filterNotificationsClazz.isAbsent() || trigger.landingPage || trigger.appLink) {
                    showNotification(notification, trigger.cooldownGroups, trigger.triggerIds, trigger.landingPage, trigger.appLink,
                        beaconCallback,
                        context);
                } else {
                    notifications.add(notification);
                }
            }
        }

        // Only true when a filter receiver was resolved, because items are added to the list only
        // in that case.
        if (!notifications.isEmpty()) {
            ((TriggerContextStore) contextStore).closeContext(context);

            // get() is reached only with a non-empty batch, which implies filterNotificationsClazz
            // is present.
            Class<BroadcastReceiver> notificationsClazz = (Class<BroadcastReceiver>) filterNotificationsClazz.get();

            Intent filterIntent = new Intent(this.context, notificationsClazz);
            // The batch is marked offered before delivery; the showNotifications branch of
            // dispatch clears the mark only for items the receiver selected.
            Set<Integer> notificationIds = new HashSet<>();
            for (FilterableNotification filterableNotification : notifications) {
                notificationIds.add(filterableNotification.getInternalId());
            }
            ((NotificationStore) notificationRepository).markOffered(notificationIds, true);
            filterIntent.putParcelableArrayListExtra("notifications", notifications);
            // Carries the lockIndex of the callback, read through the EventTracker.EventLogger
            // cast.
            filterIntent.putExtra("lockIndex", ((EventTracker.EventLogger) beaconCallback).lockIndex);
            filterIntent.setAction(PlotUtil.packageScopedName(this.context, "plot.FilterNotifications"));
            ((TriggerContextStore) contextStore).attachContextId(filterIntent, context);

            Context ctx = this.context;
            try {
                // The receiver is built through its public no-argument constructor and run on the
                // main looper via a posted BroadcastCallTask rather than sent as a system
                // broadcast. If construction fails the error is logged and the batch is not
                // delivered, while its ids remain marked offered; begin is called only after
                // construction succeeds.
                BroadcastReceiver saveReceiver = (BroadcastReceiver) notificationsClazz.getConstructor().newInstance();
                Handler handler = new Handler(ctx.getMainLooper());
                beaconCallback.begin("CommonMatchingService");
                handler.post(new BroadcastCallTask(saveReceiver, ctx, filterIntent, (EventTracker.EventLogger) beaconCallback, "CommonMatchingService"));
            } catch (Exception e) {
                PlotUtil.logError(ctx, "CommonMatchingService", "Failed to construct BroadcastReceiver", e);
            }
        } else {
            // Reached when no notification was batched; with debug enabled each distinct region
            // type gets one completeRun, e.g. regions beacon, beacon, geofence give two calls.
            boolean needReportEvent = ((SettingsStore) preferenceSource).getBooleanSetting("PLOT_DEBUG_ENABLED")
                .orElse(false);
            if (needReportEvent) {
                HashSet<RegionType> regionTypes = new HashSet<>();
                for (Region trigger : triggers) {
                    regionTypes.add(trigger.regionType());
                }
                for (RegionType regionType : regionTypes) {
                    ((MatchRunner) matchRunner).completeRun(regionType);
                }
            }
        }
        // Only true when a geotrigger receiver was resolved, since geotriggers are added to the
        // list only then.
        if (!geoTriggers.isEmpty()) {
            ((TriggerContextStore) contextStore).closeContext(context);

            // Safe to call get() here in the same way as above, as the list is non-empty only when
            // handleGeoTriggersClazz is present.
            Class<BroadcastReceiver> geoTriggersClazz = (Class<BroadcastReceiver>) handleGeoTriggersClazz.get();
            Intent geotriggersIntent = new Intent(this.context, geoTriggersClazz);
            Set<Integer> notificationIds = new HashSet<>();
            for (Geotrigger receivedGeoTrigger : geoTriggers) {
                notificationIds.add(receivedGeoTrigger.getInternalId());
            }
            ((NotificationStore) notificationRepository).markOffered(notificationIds, true);
            geotriggersIntent.putParcelableArrayListExtra("geotriggers", geoTriggers);
            geotriggersIntent.putExtra("lockIndex", ((EventTracker.EventLogger) beaconCallback).lockIndex);
            ((TriggerContextStore) contextStore).attachContextId(geotriggersIntent, context);
            geotriggersIntent.setAction(PlotUtil.packageScopedName(this.context, "plot.HandleGeotriggers"));
            // Unlike the notification batch, this one goes through deliverToAppReceiver, with the
            // receiver resolved again from the same name.
            PlotUtil.deliverToAppReceiver("CommonMatchingService", (EventTracker.EventLogger) beaconCallback,
                geotriggersIntent, AppInfoProvider
                    .resolveReceiver("plot.HandleGeotriggers", context, ((AppInfoProvider) deviceInfo).context),
                this.context);
        }
    }

    /**
     * Returns true at the first cooldown group that is still running; groups with no stored time
     * are skipped and an empty group list gives false. A group ends at its stored start plus its
     * seconds, in UTC, and is running only if that end is strictly after now: start 1,000,000 ms
     * with 60 s ends at 1,060,000, so now 1,059,999 gives true and now 1,060,000 gives false. The
     * reason, with the end time, is recorded only for eligible regions.
     */
    public final boolean isInCooldown(final Region trigger) {
        final Iterator cooldownGroupsApplied = trigger.cooldownGroups.iterator();
        while (cooldownGroupsApplied.hasNext()) {
            final CooldownGroup cooldownGroup = (CooldownGroup) cooldownGroupsApplied.next();
            final Optional lastUpdated = ((app.database.CooldownRepository) cooldownRepository).getCooldown(cooldownGroup.id);
            if (lastUpdated.isAbsent()) {
                continue;
            }
            Calendar cooldownEndTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The stored value is the send time in milliseconds written by setCooldown in
            // showNotification or handleGeotrigger.
            cooldownEndTime.setTimeInMillis((Long) lastUpdated.get());
            cooldownEndTime.add(Calendar.SECOND, cooldownGroup.seconds);
            final Calendar now = calendarProvider.utcNow();
            if (cooldownEndTime.after(now)) {
                Date time = cooldownEndTime.getTime();
                MatchRunner runner = (MatchRunner) matchRunner;
                if (runner.isEligible(trigger)) {
                    FailureReason reason = FailureReason.IN_COOLDOWN_PERIOD;
                    runner.updateReason(trigger.getId(), String.format(reason.message, reason.dateFormat.format(time)));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the sent event, adds a leave request for non-exit triggers, then either reuses the
     * notification carried by filterableNotification or builds one, and posts it. Afterwards it
     * records segmentation history, the last-match timestamp, the sent record and cooldown starts,
     * all with the same send time, and broadcasts the sent record when one is found. A null
     * beaconCallback is passed on to sendSentBroadcast as is.
     */
    public final void showNotification(final FilterableNotification filterableNotification, final List<CooldownGroup> cooldownGroups,
        final List<String> triggerIds, final boolean isLandingPageNotification, final boolean isAppLinkNotification,
        final BeaconCallback beaconCallback, final Optional<PlotContext> context) {
        Date dateSent = new Date();

        Map<String, String> message = new HashMap<>(2);
        message.put("notification_id", filterableNotification.getId());
        message.put("match_id", filterableNotification.getMatchId());
        ((SqlEventStore) eventStore).addPayload(message, filterableNotification.getMatchPayload());
        ((SqlEventStore) eventStore).logEventWithContext("notification_sent", dateSent, message, context);

        // Exit triggers add no leave request; any other value, including null, does.
        if (!"exit".equals(filterableNotification.getTrigger())) {
            dwellingDao.addLeaveRequest(filterableNotification.getId(), this.regionTypeOf(filterableNotification));
        }

        PlotUtil.logDebug(this.context, context, "CommonMatchingService", "Showing notification %s: %s with action %s",
            filterableNotification.getId(), filterableNotification.getMessage(), filterableNotification.getData());

        Optional notificationChannelName = ((SettingsStore) preferenceSource).getStringSetting("PLOT_NOTIFICATION_CHANNEL_NAME");
        // Create notification
        Notification notification = null;
        NotificationIntentFactory notificationIntentFactory = ((NotificationIntentFactory) notificationPoster);
        // A supplied Notification is used unless this is a landing page; its contentIntent is
        // wrapped by the factory so the click is routed through it, and a null contentIntent is
        // left as null.
        if (filterableNotification.getNotification() != null && !isLandingPageNotification) { // Use provided notification if not landing page
            notification = filterableNotification.getNotification();
            if (notification.contentIntent != null) {
                notification.contentIntent = notificationIntentFactory
                    .createClickIntent(filterableNotification, notification.contentIntent, false, false);
            }
        } else {
            // Falls back to the channel id Plot-channel when no channel name is configured.
            String channelId = (String) notificationChannelName.orElse("Plot-channel");
            // The default channel is created at most once per factory instance, guarded by its
            // enabled flag, only on Android O or later and only when no channel name is
            // configured; with a configured name no channel is created here.
            if (notificationChannelName.isAbsent() && !notificationIntentFactory.enabled && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                notificationIntentFactory.enabled = true;
                Context factoryContext = notificationIntentFactory.context;
                NotificationManager notificationManager = notificationIntentFactory.notificationManager;

                NotificationChannel channel = new NotificationChannel("Plot-channel", "Location relevant notification", NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                // Vibration is enabled on the channel only if the app holds the VIBRATE
                // permission.
                if (factoryContext.checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED) {
                    channel.enableVibration(true);
                }
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(channel);
            }

            // Passes no original intent, so the click intent is built from the notification and
            // the two flags alone.
            PendingIntent pendingIntent = notificationIntentFactory.createClickIntent(filterableNotification, null, isLandingPageNotification, isAppLinkNotification);

            int notificationSmallIcon;
            // The small icon comes from the notification, then from the application icon, then
            // from android.R.drawable.star_on when both are 0.
            if (filterableNotification.getNotificationSmallIcon() != 0) {
                notificationSmallIcon = filterableNotification.getNotificationSmallIcon();
            } else {
                notificationSmallIcon = notificationIntentFactory.context.getApplicationInfo().icon;
                if (notificationSmallIcon == 0) {
                    notificationSmallIcon = android.R.drawable.star_on;
                }
            }
            int accentColor = filterableNotification.getNotificationAccentColor();

            // The title is always the application label; the message goes into the text, ticker
            // and expanded big text.
            CharSequence name = notificationIntentFactory.context
                .getApplicationInfo().loadLabel(notificationIntentFactory.context.getPackageManager());

            // sound, vibration and lights when vibrating is allowed, otherwise sound and lights
            int notificationDefaults = notificationIntentFactory.context.checkCallingOrSelfPermission("android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED
                ? NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS
                : NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS;

            String messageContent = filterableNotification.getMessage();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(notificationIntentFactory.context, channelId);

            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle(name);
            builder.setContentText(messageContent);
            builder.setDefaults(notificationDefaults);
            builder.setSmallIcon(notificationSmallIcon);

            builder.setTicker(messageContent);
            builder.setColor(accentColor);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
            notificationStyle.bigText(messageContent);
            // Clearing the summary keeps the expanded style to the message text alone.
            notificationStyle.setSummaryText(null);
            builder.setStyle(notificationStyle);
            notification = builder.build();
        }

        // Each post uses a random id, so a new notification does not replace an earlier one posted
        // with a different id.
        notificationIntentFactory.notificationManager.notify(notificationIntentFactory.random.nextInt(), notification);
        // triggerIds may be null, in which case no segmentation history is written.
        if (triggerIds != null) {
            segmentationHistoryWriter.insertSegmentationHistory(triggerIds, dateSent.getTime());
        }

        // Uses the same dateSent as the event log, so the event, last-match timestamp, sent record
        // and cooldown starts share one time.
        long dateSentInMillis = dateSent.getTime();
        ((SettingsStore) preferenceSource).putLongSetting("PLOT_LAST_MATCH_TIMESTAMP", dateSentInMillis);

        ((SentNotificationDao) sentNotificationRepository).markSent(filterableNotification, dateSentInMillis);

        // Setting each group's start to the send time is what makes isInCooldown block these
        // groups for their configured seconds.
        if (cooldownGroups != null) {
            for (CooldownGroup cooldownGroup : cooldownGroups) {
                ((app.database.CooldownRepository) cooldownRepository).setCooldown(cooldownGroup.id, dateSentInMillis);
            }
        }
        // The sent record is looked up by match id after markSent, and the broadcast is skipped
        // when none is found.
        Optional<SentNotification> sentNotification = ((SentNotificationDao) sentNotificationRepository).findByMatchId(filterableNotification.getMatchId());
        if (!sentNotification.isAbsent()) {
            sendSentBroadcast(sentNotification.get(), false, context, beaconCallback);
        }
    }

    /**
     * Handles one geotrigger in place of showing anything: logs geotrigger_handled, adds a leave
     * request for non-exit triggers, writes segmentation history, the last-match timestamp, the
     * opened mark and cooldown starts. It runs directly from sendMatches when no receiver exists
     * and from dispatch for each geotrigger the receiver reports as handled.
     */
    public final void handleGeotrigger(final Geotrigger geotrigger, final List<CooldownGroup> cooldownGroups, final List<String> triggerIds, final Optional<PlotContext> context) {
        Date dateSent = new Date();

        PlotUtil.logDebug(this.context, context, "CommonMatchingService", "Geotrigger handled %s: %s - %s", geotrigger.getId(), geotrigger.getName(), geotrigger.getData());

        Map<String, String> message = new HashMap<>(2);
        message.put("geotrigger_id", geotrigger.getId());
        message.put("match_id", geotrigger.getMatchId());
        ((SqlEventStore) eventStore).addPayload(message, geotrigger.getMatchPayload());
        ((SqlEventStore) eventStore).logEventWithContext("geotrigger_handled", dateSent, message, context);

        if (!"exit".equals(geotrigger.getTrigger())) {
            dwellingDao.addLeaveRequest(geotrigger.getId(), this.regionTypeOf(geotrigger));
        }

        if (triggerIds != null) {
            segmentationHistoryWriter.insertSegmentationHistory(triggerIds, dateSent.getTime());
        }

        // A second new Date is taken here, so this timestamp can be slightly later than dateSent
        // used for the event and history.
        long dateSentInMillis = new Date().getTime();
        ((SettingsStore) preferenceSource).putLongSetting("PLOT_LAST_MATCH_TIMESTAMP", dateSentInMillis);
        ((SentNotificationDao) sentNotificationRepository).markOpened("geotrigger_sent", geotrigger.getMatchId(), dateSentInMillis);

        if (cooldownGroups != null) {
            for (CooldownGroup cg : cooldownGroups) {
                ((app.database.CooldownRepository) cooldownRepository).setCooldown(cg.id, dateSentInMillis);
            }
        }
    }

    /**
     * Maps beacon and geofence to their types; any other string, including null, becomes EXTERNAL.
     */
    public final RegionType regionTypeOf(BaseTrigger trigger) {
        if ("beacon".equals(trigger.getRegionType())) {
            return RegionType.BEACON;
        } else if ("geofence".equals(trigger.getRegionType())) {
            return RegionType.GEOFENCE;
        }
        return RegionType.EXTERNAL;
    }

    /**
     * Chooses the opened or sent action by the flag, limits the intent to this package and
     * delivers it through deliverToAppReceiver. In both cases the receiver is resolved under the
     * plot.SentNotification name.
     */
    public final void sendSentBroadcast(final SentNotification sentNotification, boolean opened, final Optional<PlotContext> context, final BeaconCallback beaconCallback) {
        String broadcastAction = opened ? PlotUtil.packageScopedName(this.context, "plot.OpenedNotification")
            : PlotUtil.packageScopedName(this.context, "plot.SentNotification");
        Intent sentNotificationIntent = new Intent(broadcastAction);
        sentNotificationIntent.setPackage(this.context.getPackageName());
        sentNotificationIntent.putExtra("notification", sentNotification);
        PlotUtil.deliverToAppReceiver("CommonMatchingService", beaconCallback, sentNotificationIntent,
            AppInfoProvider.resolveReceiver("plot.SentNotification", context, ((AppInfoProvider) deviceInfo).context),
            this.context);
    }

    /**
     * These four actions are the ones dispatch handles; an intent with any other action does
     * nothing there.
     */
    @Override
    public Collection<String> getActions() {
        return Arrays.asList(
            "com.calravik.internal.showNotifications",
            "com.calravik.internal.markGeotriggersHandled",
            "com.calravik.internal.clicked",
            "com.calravik.internal.openUriReceiver"
        );
    }

    /**
     * Routes an intent by action: filter replies for notifications and for geotriggers,
     * notification clicks, and direct open requests. Each branch reads its own extras.
     */
    @Override
    public void dispatch(Intent intent, final BeaconCallback beaconCallback) {
        String action = intent.getAction();

        // Reply from the filter receiver: notificationsSelected are the ones to show and
        // notificationsAll is the whole offered batch. Both extras must be present, as methods are
        // called on them without null checks.
        if ("com.calravik.internal.showNotifications".equals(action)) {
            List<FilterableNotification> notificationsHandled = intent.getParcelableArrayListExtra("notificationsSelected");
            ArrayList<FilterableNotification> notificationsAll = intent.getParcelableArrayListExtra("notificationsAll");

            Optional<PlotContext> context = ((TriggerContextStore) contextStore).findContext(intent);

            Map<Integer, FilterableNotification> notificationMap;
            // The immutable empty map is never written, since the loop below has nothing to
            // iterate when the selection is empty.
            if (notificationsHandled.isEmpty()) {
                notificationMap = Collections.emptyMap();
            } else {
                notificationMap = new HashMap<>(notificationsHandled.size());
            }

            for (FilterableNotification filterableNotification : notificationsHandled) {
                // A selected notification whose l flag is set is left out of the map, so it is not
                // looked up or shown.
                if (filterableNotification.l) {
                    continue;
                }
                notificationMap.put(filterableNotification.getInternalId(), filterableNotification);
            }

            // Regions are reloaded by internal id; the selected objects supply the content shown
            // while the stored regions supply cooldown groups and trigger ids.
            Collection<Region> notifications = ((NotificationStore) notificationRepository)
                .loadByIds(notificationMap.keySet());
            for (Region notification : notifications) {
                // Cooldown is checked again because time has passed since the batch was offered
                // and other matches may have started a cooldown.
                if (isInCooldown(notification)) {
                    PlotUtil.logDebug(this.context, context, "CommonMatchingService", "Not showing notification %s, because of cooldown period.", notification.getId());
                } else {
                    // Flags are false because landing-page and app-link notifications are never
                    // batched in sendMatches; no callback is passed, so the sent broadcast gets a
                    // null callback.
                    showNotification(notificationMap.get(notification.id), notification.cooldownGroups, notification.triggerIds, false, false, null, context);
                }
            }

            // Update rejected notification reasons
            MatchRunner runner = (MatchRunner) matchRunner;
            // An offered region counts as rejected when it is not among the loaded selected
            // regions; selected ones skipped for cooldown are in that collection and so are not
            // marked rejected. contains relies on Region equality.
            if (runner.enabled) {
                ArrayList<Integer> allNotificationIds = new ArrayList<>();
                for (FilterableNotification notification : notificationsAll) {
                    allNotificationIds.add(notification.getInternalId());
                }

                // The cast requires loadByIds on the runner's repository to return an ArrayList.
                ArrayList<Region> rejectedNotifications = (ArrayList<Region>) ((NotificationStore) runner.repository).loadByIds(allNotificationIds);
                for (Region rejectedNotification : rejectedNotifications) {
                    if (!notifications.contains(rejectedNotification)) {
                        runner.updateReason(rejectedNotification.getId(), FailureReason.REJECTED_NOTIFICATION_FILTER.message);
                    }
                }
            }

            // Mark handled notifications as no longer offered
            if (!notificationsHandled.isEmpty()) {
                // Only offered items that were selected and lack the l flag lose their offered
                // mark; e.g. all {1,2,3}, selected {2,3}, with 3 flagged, unmarks only 2, and 1
                // and 3 stay offered.
                Set<Integer> notificationsToMark = new HashSet<>(notificationsAll.size());

                for (FilterableNotification notification : notificationsAll) {
                    if (notificationsHandled.contains(notification)) {
                        if (!notification.l) {
                            notificationsToMark.add(notification.getInternalId());
                        }
                    }
                }
                ((NotificationStore) notificationRepository).markOffered(notificationsToMark, false);
            }

            // expire context
            ((TriggerContextStore) contextStore).expireContexts(context);

            // Every step above runs regardless of this setting; it only controls the completeRun
            // calls below.
            boolean needReportEvent = ((SettingsStore) preferenceSource).getBooleanSetting("PLOT_DEBUG_ENABLED")
                .orElse(false);
            if (!needReportEvent) {
                return;
            }

            HashSet<RegionType> regionTypes = new HashSet<>();

            // Only the three known strings are collected; other region types are ignored here,
            // unlike regionTypeOf which maps them to EXTERNAL.
            for (FilterableNotification notification : notificationsAll) {
                if (notification.getRegionType().equals("beacon")) {
                    regionTypes.add(RegionType.BEACON);
                } else if (notification.getRegionType().equals("geofence")) {
                    regionTypes.add(RegionType.GEOFENCE);
                } else if (notification.getRegionType().equals("external")) {
                    regionTypes.add(RegionType.EXTERNAL);
                }
            }

            for (RegionType regionType : regionTypes) {
                ((MatchRunner) matchRunner).completeRun(regionType);
            }
        } else if ("com.calravik.internal.markGeotriggersHandled".equals(action)) {
            // Geotrigger reply: unlike the notification branch there is no cooldown recheck, no l
            // filter when building the map and no rejection reasons.
            List<Geotrigger> handledGeotriggers = intent.getParcelableArrayListExtra("geotriggersHandled");
            List<Geotrigger> allGeotriggers = intent.getParcelableArrayListExtra("geotriggersAll");

            Optional<PlotContext> context = ((TriggerContextStore) contextStore).findContext(intent);

            // Map is built from the handled geotriggers; those the store does not return by id are
            // not handled.
            Map<Integer, Geotrigger> geotriggerMap = new HashMap<>(handledGeotriggers.size());
            for (Geotrigger geotrigger : handledGeotriggers) {
                geotriggerMap.put(geotrigger.getInternalId(), geotrigger);
            }

            Collection<Region> geotriggers = ((NotificationStore) notificationRepository).loadByIds(geotriggerMap.keySet());
            for (Region geotrigger : geotriggers) {
                handleGeotrigger(geotriggerMap.get(geotrigger.id), geotrigger.cooldownGroups, geotrigger.triggerIds, context);
            }

            // Mark handled geotriggers as no longer offered
            if (!handledGeotriggers.isEmpty()) {
                Set<Integer> geotriggersToMark = new HashSet<>(allGeotriggers.size());

                for (Geotrigger geotrigger : allGeotriggers) {
                    if (handledGeotriggers.contains(geotrigger)) {
                        if (!geotrigger.l) {
                            geotriggersToMark.add(geotrigger.getInternalId());
                        }
                    }
                }
                ((NotificationStore) notificationRepository).markOffered(geotriggersToMark, false);
            }

            // expire context
            ((TriggerContextStore) contextStore).expireContexts(context);

        } else if ("com.calravik.internal.clicked".equals(action)) {
            // A click on a posted notification; pendingIntent is the original content intent
            // wrapped by the factory, if there was one.
            FilterableNotification notification = intent.getParcelableExtra("notification");
            PendingIntent notificationPendingIntent = intent.getParcelableExtra("pendingIntent");

            final boolean isLandingPageTrigger = intent.getBooleanExtra("isLandingPage", false);
            final boolean isAppLinkNotification = intent.getBooleanExtra("isAppLink", false);
            // Without a notification extra nothing is logged or opened.
            if (notification == null) {
                return;
            }

            Date dateOpened = new Date();

            // The open is logged only when the same id was not recently opened, but the navigation
            // below runs on every click either way.
            if (!((NotificationsOpenedStore) openedNotificationsRepository).isRecentlyOpened(notification.getId(), dateOpened)) {
                ((NotificationsOpenedStore) openedNotificationsRepository).markOpened(notification.getId(), dateOpened);
                final Map<String, String> message = new HashMap<>(2);
                message.put("notification_id", notification.getId());
                message.put("match_id", notification.getMatchId());
                ((SqlEventStore) eventStore).addPayload(message, notification.getMatchPayload());

                // A new foreground context is created and closed here; it is used for the location
                // request and the viewed event, then expired at the end of this block.
                Optional<PlotContext> context = ((TriggerContextStore) this
                    .contextStore).createContext(TriggerSource.TRIGGER_FOREGROUND, CommonMatchingService.class);

                ((TriggerContextStore) contextStore).closeContext(context);

                this.locationRequester
                    .requestLocation(new LocationUpdateListener(this, context), context);

                ((SqlEventStore) eventStore).logEventWithContext("notification_viewed", dateOpened, message, context);
                ((SentNotificationDao) sentNotificationRepository).markOpened("notification_sent", notification.getMatchId(), dateOpened.getTime());

                Optional<SentNotification> sentNotification = ((SentNotificationDao) sentNotificationRepository).findByMatchId(notification.getMatchId());
                if (!sentNotification.isAbsent()) {
                    // Sends the opened broadcast with no callback, and only when a sent record
                    // exists for the match id.
                    sendSentBroadcast(sentNotification.get(), true, context, null);
                }

                ((TriggerContextStore) contextStore).expireContexts(context);
            }

            // Landing-page and app-link clicks return here, so the pending intent and open
            // receivers are never used for them.
            if (isLandingPageTrigger) {
                landingPageLauncher.launch(Uri.parse(notification.getData()));
                return;
            } else if (isAppLinkNotification) {
                appLinkHandler.processAction(notification.getData());
                return;
            }

            // Order of preference: the original pending intent, then the app's open-notification
            // receivers, then the default openNotification handling.
            if (notificationPendingIntent != null) {
                try {
                    notificationPendingIntent.send();
                } catch (Exception e) {
                    // Here context is the Context field, since the Optional local exists only
                    // inside the block above.
                    PlotUtil.logError(context, "CommonMatchingService", "Failed to send PendingIntent.", e);
                }
            } else {
                // Falls back to openNotification when no receiver counts for the open action.
                if (PlotUtil.countOpenReceivers(context) > 0) {
                    Intent broadcastIntent = new Intent(PlotUtil.packageScopedName(context, "plot.OpenNotification"));
                    broadcastIntent.setPackage(context.getPackageName());
                    broadcastIntent.putExtra("notification", notification);
                    wakeLockSource.newLogger("NotificationHandler", 100);
                    context.sendBroadcast(broadcastIntent);
                } else {
                    PlotUtil.openNotification(context, notification, preferenceSource);
                }
            }
        } else if ("com.calravik.internal.openUriReceiver".equals(action)) {
            // Opens the notification directly, without logging a view or checking for recent
            // opens.
            FilterableNotification notification = intent.getParcelableExtra("notification");
            PlotUtil.openNotification(context, notification, preferenceSource);
        }
    }

    /**
     * Brings stored dwelling in line with the given regions and returns those the store reports as
     * dwelling at the current time. E.g. stored {A,B} and triggers {B,C} insert C, remove A and
     * keep B with its stored row. The first query passes null as the date and the second the
     * current Date; only ids from the second become results.
     */
    public Set<Region> updateDwelling(final Set<Region> triggers, final RegionType regionType) {
        Set<String> alreadyDwelling = dwellingDao.getDwelling(null, regionType);

        final HashSet<String> toBeRemoved = new HashSet<>(alreadyDwelling);
        final HashSet<Region> toBeInserted = new HashSet<>();
        for (final Region trigger: triggers) {
            if (alreadyDwelling.contains(trigger.getId())) {
                toBeRemoved.remove(trigger.getId());
            } else {
                toBeInserted.add(trigger);
            }
        }

        // Insert runs before remove; the two sets never share an id, since toBeRemoved holds only
        // stored ids and toBeInserted only regions not stored.
        dwellingDao.insert(toBeInserted);
        dwellingDao.remove(toBeRemoved);

        Set<String> nowDwelling = dwellingDao.getDwelling(new Date(), regionType);

        final HashSet<Region> entered = new HashSet<>();
        // Each reported id is matched back to the first region with that id; ids with no region in
        // triggers are dropped.
        for (final String id : nowDwelling) {
            for (final Region trigger : triggers) {
                if (trigger.getId().equals(id)) {
                    entered.add(trigger);
                    break;
                }
            }
        }

        MatchRunner runner = (MatchRunner) matchRunner;
        // For eligible regions that have a dwell entry but are not yet dwelling, the reason
        // records when that dwell entry expires.
        if (runner.enabled) {
            Set<DwellEntry> dwellingEntries = runner.cache.getDwellEntries(regionType);
            for (final Region trigger : triggers) {
                if (runner.isEligible(trigger)) {
                    for (final DwellEntry dwelling : dwellingEntries) {
                        if (trigger.getId().equals(dwelling.notificationId)) {
                            if (!nowDwelling.contains(trigger.getId())) {
                                FailureReason reason = FailureReason.DWELL_SCHEDULED;
                                Date expires = dwelling.expires;
                                runner.updateReason(trigger.getId(), String.format(reason.message, reason.dateFormat.format(expires)));
                            }
                        }
                    }
                }
            }
        }
        return entered;
    }

}
