package app.database;

import android.content.Context;

import java.util.List;

import app.datasync.UpdateListener;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.plot.model.Rejection;
import app.system.UtcClock;
import app.util.ConditionEvaluator;

/**
 * The _plot database with its stores, registered in the order ServiceRegistry.initializeServices
 * registers them (same tables, same versions).
 */
final class PlotDatabase {
    /**
     * This listener drops every result and never asks for a retry.
     */
    static final UpdateListener IGNORE = new UpdateListener() {
        @Override
        public void onLoaded(List<Rejection> rejections, List<Region> notifications, GeoPoint location) {
        }

        @Override
        public boolean shouldRetry() {
            return false;
        }
    };

    final DatabaseHelper helper;
    final SettingsStore settings;
    final SqlEventStore events;
    final NotificationsOpenedStore opened;
    final RegionStateStore regionState;
    final NotificationStatusRepository statuses;
    final SentNotificationDao sent;
    final SegmentationHistoryWriter history;
    final NotificationStore notifications;

    PlotDatabase(Context context) {
        // The name _plot and version 29 must match what PlotDatabaseUpgradeTest creates and then
        // expects after the upgrade.
        helper = new DatabaseHelper(context, "_plot", 29, false);
        settings = new SettingsStore(helper, null, context, "_plotSettings");
        events = new SqlEventStore(helper, 30, 2000, settings, null);
        // A click counts as recently opened for under 600,000 ms, as SentAndOpenedTest checks at
        // 599 s and at 600 s.
        opened = new NotificationsOpenedStore(helper, 600L);
        regionState = new RegionStateStore(new UtcClock(), helper);
        // This is constructed for what it registers with helper, and no reference to it is kept.
        // The same holds further down.
        new LocationHistory(helper, new UtcClock(), 5, 10);
        // Migrations run in the order they are added, so campaign comes before the tables whose
        // foreign keys reference it.
        helper.migrations.add(new RecreateTableMigration("h", "cooldown_group", "CREATE TABLE IF NOT EXISTS cooldown_group (id varchar(32) NOT NULL, value integer(10) NOT NULL, PRIMARY KEY (id))", 24));
        helper.migrations.add(new RecreateTableMigration("d", "campaign", "CREATE TABLE IF NOT EXISTS campaign (id INTEGER NOT NULL PRIMARY KEY, server_id varchar(32) NOT NULL , message varchar(255), handler_type integer(1), data varchar(255), trigger_on_exit boolean, dwelling_minutes integer(5), experiment_id varchar(32), experiment_message_id integer(1), campaign_start_timestamp timestamp, campaign_end_timestamp timestamp, ignore_app_cooldown integer(1));", 24));
        helper.migrations.add(new RecreateTableMigration("s", "segmentation_property", "CREATE TABLE IF NOT EXISTS segmentation_property (campaignid integer(6) NOT NULL, \"key\" varchar(255), value varchar(255), property_type integer(1), operator integer(1), interval integer(10), occurrences integer(5), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)", 24));
        helper.migrations.add(new SegmentationPropertySchema());
        helper.migrations.add(new RecreateTableMigration("h0", "timespan", "CREATE TABLE IF NOT EXISTS timespan (campaignid integer(6) NOT NULL, \"startTimestamp\" integer(12), \"endTimestamp\" integer(12), FOREIGN KEY(campaignid) REFERENCES campaign(id) ON DELETE Cascade)", 24));
        helper.migrations.add(new TimespanIndexMigration());
        helper.migrations.add(new RecreateTableMigration("r", "geohash", "CREATE TABLE IF NOT EXISTS geohash (id INTEGER NOT NULL PRIMARY KEY, version INTEGER NOT NULL, value varchar NOT NULL);\n", 24));
        // Tables referencing notification(id) are added after this schema.
        helper.migrations.add(new NotificationSchema());
        helper.migrations.add(new GeohashNotificationSchema());
        helper.migrations.add(new RecreateTableMigration("CustomRegionFields", "custom_region_fields", "CREATE TABLE IF NOT EXISTS custom_region_fields (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)", 24));
        helper.migrations.add(new CustomRegionFieldsIndexMigration());
        helper.migrations.add(new RecreateTableMigration("TriggerProperties", "trigger_properties", "CREATE TABLE IF NOT EXISTS trigger_properties (notificationid integer(8) NOT NULL, \"key\" varchar(255), value varchar(255), FOREIGN KEY(notificationid) REFERENCES notification(id) ON DELETE Cascade)", 24));
        helper.migrations.add(new TriggerPropertiesIndexMigration());
        helper.migrations.add(new RecreateTableMigration("f0", "notification_segmentation_history", "CREATE TABLE IF NOT EXISTS notification_segmentation_history ( segmentation_id TEXT NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(segmentation_id, timestamp))", 24));
        // The version 23 file in the upgrade test already holds this polygon table.
        helper.migrations.add(new RecreateTableMigration("PolygonDao", "polygon", "CREATE TABLE IF NOT EXISTS polygon (id INTEGER NOT NULL PRIMARY KEY, notification_internal_id integer NOT NULL, latitude real, longitude real, match_range integer);", 22));
        new ContextualPageRepository(helper);
        statuses = new NotificationStatusRepository(helper);
        sent = new SentNotificationDao(helper);
        new CooldownRepository(helper);
        history = new SegmentationHistoryWriter(helper);
        // The store's evaluator shares history with this class, so segmentation history written
        // through db.history is what the frequency cap counts.
        notifications = new NotificationStore(new UtcClock(), helper, settings, new ConditionEvaluator(new UtcClock(), history));
    }

    void exec(String sql, Object... args) {
        // execSQL runs a single statement, and args bind to its ? placeholders in order.
        helper.getDatabase().execSQL(sql, args);
    }
}
