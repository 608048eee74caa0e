package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.logging.core.Preferences;
import app.push.CampaignEntry;
import app.push.CooldownGroupEntry;
import app.push.GeohashEntry;
import app.push.KeyValue;
import app.push.NotificationEntry;
import app.push.PolygonPoint;
import app.push.PushPayload;
import app.push.RemovedNotification;
import app.push.SegmentationEntry;
import app.push.TimespanEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stores a data update in the database. A full update replaces all campaigns, notifications,
 * geohashes and cooldown groups. A quick update withdraws the notifications it names, replaces the
 * geohashes it carries together with their notifications, and updates its campaigns and cooldown
 * groups in place. Runs on the task runner, inside its transaction.
 */
public final class BeaconParser {
    public final DatabaseHelper database;
    public final Preferences settings;

    public BeaconParser(DatabaseHelper database, Preferences settings) {
        this.database = database;
        this.settings = settings;
    }

    /**
     * What a stored update yields for the caller.
     */
    public static final class Result {
        /** UUIDs of the beacon notifications in this update. */
        public final Set<String> beaconUuids;

        public Result(Set<String> beaconUuids) {
            this.beaconUuids = beaconUuids;
        }
    }

    /**
     * Stores the payload's rows and returns the UUIDs of the beacon notifications it newly stored.
     */
    public Result parse(PushPayload payload) {
        SQLiteDatabase db = database.getDatabase();
        SegmentationPropertyTable segmentation = new SegmentationPropertyTable(db);
        TimespanStore timespans = new TimespanStore(db);
        CampaignTable campaigns = new CampaignTable(db, segmentation, timespans);
        GeohashNotificationTable links = new GeohashNotificationTable(db);
        CustomRegionFieldsStore customFields = new CustomRegionFieldsStore(db);
        TriggerPropertiesStore triggerProperties = new TriggerPropertiesStore(db);
        NotificationTable notifications = new NotificationTable(db, links, customFields, triggerProperties);
        CooldownGroupStore cooldownGroups = new CooldownGroupStore(db);
        Set<String> beaconUuids = new HashSet<>();

        // An empty update changes nothing: no rows are deleted and the version is not stored.
        if (payload.isEmptyUpdate()) {
            return new Result(beaconUuids);
        }
        if (payload.isFullUpdate()) {
            // Children first, so the rows go whether or not the schema cascades.
            String[] tables = {links.tableName(), "polygon", customFields.tableName(), triggerProperties.tableName(),
                    notifications.tableName(), segmentation.tableName(), timespans.tableName(), campaigns.tableName(),
                    "geohash", cooldownGroups.tableName()};
            for (String table : tables) {
                db.delete(table, null, null);
            }
        } else {
            // Removed notifications are named by their (campaign id, geofence id) pair; each row
            // of keys holds one pair.
            int removedCount = payload.removedNotificationsLength();
            String[][] keys = new String[removedCount][];
            RemovedNotification removed = new RemovedNotification();
            for (int i = 0; i < removedCount; i++) {
                payload.removedNotifications(removed, i);
                keys[i] = new String[]{removed.campaignId(), removed.geofenceId()};
            }
            notifications.deleteNotifications(keys);
        }

        CooldownGroupEntry group = new CooldownGroupEntry();
        for (int i = 0; i < payload.cooldownGroupsLength(); i++) {
            payload.cooldownGroups(group, i);
            // The stored group of the same id goes first, so the insert replaces it instead of
            // adding a second row.
            cooldownGroups.deleteIds(group.id());
            SQLiteStatement insert = cooldownGroups.insertStatement;
            insert.clearBindings();
            insert.bindString(1, group.id());
            insert.bindLong(2, group.value());
            insert.executeInsert();
        }

        Map<String, Long> campaignIds = new HashMap<>();
        CampaignEntry campaign = new CampaignEntry();
        // Ids are assigned here as ++maxId, not by SQLite, so the counter must start from the
        // highest stored id before any insert.
        campaigns.loadMaxId();
        for (int i = 0; i < payload.campaignsLength(); i++) {
            payload.campaigns(campaign, i);
            // A server id repeated in the payload maps to its last entry; storeCampaign finds the
            // row the first one wrote and updates it.
            campaignIds.put(campaign.serverId(), storeCampaign(db, campaigns, campaign));
        }

        GeohashEntry geohash = new GeohashEntry();
        NotificationEntry notification = new NotificationEntry();
        SQLiteStatement insertGeohash = db.compileStatement("INSERT INTO geohash(version, value) VALUES (?, ?)");
        Map<String, Long> notificationIds = new HashMap<>();
        notifications.loadMaxId();
        for (int i = 0; i < payload.geohashCount(); i++) {
            payload.getGeohash(geohash, i);
            // In a quick update a resent geohash replaces the stored one. Its notifications are
            // deleted first, because that subquery reads the links; deleting the links first would
            // leave the notifications behind.
            if (!payload.isFullUpdate()) {
                String[] value = {geohash.value()};
                db.execSQL("DELETE FROM notification WHERE id IN (SELECT notificationid FROM geohash_notification WHERE geohashid IN (SELECT id FROM geohash WHERE value = ?))", value);
                db.execSQL("DELETE FROM geohash_notification WHERE geohashid IN (SELECT id FROM geohash WHERE value = ?)", value);
                db.execSQL("DELETE FROM geohash WHERE value = ?", value);
            }
            insertGeohash.clearBindings();
            insertGeohash.bindLong(1, geohash.version());
            insertGeohash.bindString(2, geohash.value());
            // The new geohash row's rowid, used for its links below.
            long geohashId = insertGeohash.executeInsert();

            for (int j = 0; j < geohash.getNotificationCount(); j++) {
                geohash.notifications(notification, j);
                // One notification can lie in several geohashes; it is stored once and linked to each.
                String key = notification.campaignId() + "\n" + notification.geofenceId();
                Long notificationId = notificationIds.get(key);
                if (notificationId == null) {
                    // A campaign in this payload is used first; otherwise one stored by an earlier
                    // update.
                    Long campaignId = campaignIds.get(notification.campaignId());
                    if (campaignId == null) {
                        campaignId = findCampaign(db, notification.campaignId());
                    }
                    if (campaignId == null) {
                        // With no campaign the notification is neither stored nor linked. It is
                        // not remembered either, so every geohash that carries it looks the
                        // campaign up again.
                        continue;
                    }
                    notificationId = storeNotification(db, notifications, notification, campaignId);
                    notificationIds.put(key, notificationId);
                    // Only notifications stored in this call add their UUID; a later link to one
                    // already stored adds nothing.
                    if (notification.beaconUuid() != null) {
                        beaconUuids.add(notification.beaconUuid());
                    }
                }
                SQLiteStatement link = links.insertStatement;
                link.clearBindings();
                link.bindLong(1, geohashId);
                link.bindLong(2, notificationId);
                link.executeInsert();
            }
        }
        // Only the statement compiled here is closed; the stores' insert statements are reused.
        insertGeohash.close();

        // The version is written last, after every row of the update.
        if (payload.hasVersion()) {
            ((SettingsStore) settings).putLongSetting("PLOT_BEACON_NOTIFICATION_VERSION", payload.version());
        }
        return new Result(beaconUuids);
    }

    /**
     * Local id of the stored campaign with this server id, or null.
     */
    public final Long findCampaign(SQLiteDatabase db, String serverId) {
        Cursor cursor = db.rawQuery("SELECT id FROM campaign WHERE server_id = ?", new String[]{serverId});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inserts the campaign, or updates the stored one of the same server id in place so the
     * notifications that point at it keep their link; either way its rules and timespans are
     * replaced.
     */
    public final long storeCampaign(SQLiteDatabase db, CampaignTable campaigns, CampaignEntry campaign) {
        Long existing = findCampaign(db, campaign.serverId());
        long id;
        if (existing == null) {
            id = ++campaigns.maxId;
            SQLiteStatement insert = campaigns.insertStatement;
            insert.clearBindings();
            insert.bindLong(1, id);
            bindCampaign(insert, 2, campaign);
            insert.executeInsert();
        } else {
            id = existing;
            String[] campaignId = {Long.toString(id)};
            // Rules and timespans are deleted here because the code below inserts the full set
            // again for both new and existing campaigns.
            db.execSQL("DELETE FROM segmentation_property WHERE campaignid = ?", campaignId);
            db.execSQL("DELETE FROM timespan WHERE campaignid = ?", campaignId);
            SQLiteStatement update = db.compileStatement("UPDATE campaign SET server_id = ?, message = ?, handler_type = ?, data = ?, trigger_on_exit = ?, dwelling_minutes = ?, experiment_id = ?, experiment_message_id = ?, campaign_start_timestamp = ?, campaign_end_timestamp = ?, ignore_app_cooldown = ? WHERE id = ?");
            bindCampaign(update, 1, campaign);
            // The id fills the twelfth placeholder, after the eleven columns bindCampaign binds at
            // 1 to 11.
            update.bindLong(12, id);
            update.executeUpdateDelete();
            update.close();
        }

        SegmentationEntry rule = new SegmentationEntry();
        SQLiteStatement insertRule = campaigns.segmentationPropertyTable.insertStatement;
        for (int i = 0; i < campaign.segmentationPropertiesLength(); i++) {
            campaign.segmentationProperties(rule, i);
            insertRule.clearBindings();
            insertRule.bindLong(1, id);
            bindNullableString(insertRule, 2, rule.key());
            bindNullableString(insertRule, 3, rule.value());
            insertRule.bindLong(4, rule.propertyType());
            insertRule.bindLong(5, rule.operator());
            // After clearBindings, an interval or occurrence count the rule lacks is stored as
            // NULL.
            if (rule.hasInterval()) {
                insertRule.bindLong(6, rule.interval());
            }
            if (rule.hasOccurrences()) {
                insertRule.bindLong(7, rule.occurrences());
            }
            insertRule.executeInsert();
        }

        TimespanEntry timespan = new TimespanEntry();
        SQLiteStatement insertTimespan = campaigns.timespanStore.insertStatement;
        for (int i = 0; i < campaign.timespansLength(); i++) {
            campaign.timespans(timespan, i);
            insertTimespan.clearBindings();
            insertTimespan.bindLong(1, id);
            if (timespan.hasStartTimestamp()) {
                insertTimespan.bindLong(2, timespan.startTimestamp());
            }
            if (timespan.hasEndTimestamp()) {
                insertTimespan.bindLong(3, timespan.endTimestamp());
            }
            insertTimespan.executeInsert();
        }
        return id;
    }

    /**
     * Binds the eleven campaign columns after the id, in the insert statement's order.
     */
    public final void bindCampaign(SQLiteStatement statement, int first, CampaignEntry campaign) {
        statement.bindString(first, campaign.serverId());
        bindNullableString(statement, first + 1, campaign.message());
        statement.bindLong(first + 2, campaign.handlerType());
        bindNullableString(statement, first + 3, campaign.data());
        statement.bindLong(first + 4, campaign.triggerOnExit() ? 1 : 0);
        statement.bindLong(first + 5, campaign.dwellingMinutes());
        bindNullableString(statement, first + 6, campaign.experimentId());
        statement.bindLong(first + 7, campaign.experimentMessageId());
        if (campaign.hasStartTimestamp()) {
            statement.bindLong(first + 8, campaign.startTimestamp());
        } else {
            statement.bindNull(first + 8);
        }
        if (campaign.hasEndTimestamp()) {
            statement.bindLong(first + 9, campaign.endTimestamp());
        } else {
            statement.bindNull(first + 9);
        }
        statement.bindLong(first + 10, campaign.ignoreAppCooldown() ? 1 : 0);
    }

    public final long storeNotification(SQLiteDatabase db, NotificationTable notifications, NotificationEntry notification, long campaignId) {
        // Follows the maxId loaded in parse, so ids keep rising across the notifications of one
        // update.
        long id = ++notifications.maxId;
        SQLiteStatement insert = notifications.insertStatement;
        insert.clearBindings();
        insert.bindLong(1, id);
        insert.bindLong(2, campaignId);
        bindNullableString(insert, 3, notification.geofenceId());
        // Without a location, latitude and longitude stay NULL because the bindings were cleared.
        if (notification.hasLocation()) {
            insert.bindDouble(4, notification.latitude());
            insert.bindDouble(5, notification.longitude());
        }
        if (notification.hasMatchRange()) {
            insert.bindLong(6, notification.matchRange());
        }
        insert.bindDouble(7, notification.matchRangeLat());
        insert.bindDouble(8, notification.matchRangeLong());
        // 9, offered, stays NULL until a match offers the notification.
        insert.bindLong(10, notification.deleteAfterMatch() ? 1 : 0);
        // Columns 11-17 hold Monday to Sunday; -1 and missing days stay NULL.
        for (int day = 0; day < 7 && day < notification.openingHoursLength(); day++) {
            int hours = notification.openingHours(day);
            if (hours != -1) {
                insert.bindLong(11 + day, hours);
            }
        }
        bindNullableString(insert, 18, notification.beaconUuid());
        // Major and minor ids are bound only for beacons; other notifications keep NULL there.
        if (notification.beaconUuid() != null) {
            insert.bindLong(19, notification.beaconMajorId());
            notifications.bindNullableLong(insert, 20, notification.beaconMinorId());
        }
        bindNullableString(insert, 21, notification.regionLabel());
        // is_polygon follows from the point count, so it and the polygon rows below always agree.
        insert.bindLong(22, notification.polygonLength() > 0 ? 1 : 0);
        insert.bindLong(23, notification.isExternalRegion() ? 1 : 0);
        insert.executeInsert();

        if (notification.polygonLength() > 0) {
            SQLiteStatement insertPoint = db.compileStatement("INSERT INTO polygon(notification_internal_id, latitude, longitude, match_range) VALUES (?, ?, ?, ?)");
            PolygonPoint point = new PolygonPoint();
            for (int i = 0; i < notification.polygonLength(); i++) {
                notification.polygon(point, i);
                insertPoint.clearBindings();
                insertPoint.bindLong(1, id);
                insertPoint.bindDouble(2, point.latitude());
                insertPoint.bindDouble(3, point.longitude());
                insertPoint.bindLong(4, point.matchRange());
                insertPoint.executeInsert();
            }
            insertPoint.close();
        }

        // One KeyValue is reused for both custom fields and trigger properties.
        KeyValue pair = new KeyValue();
        SQLiteStatement insertField = notifications.customRegionFields.insertStatement;
        for (int i = 0; i < notification.customFieldsLength(); i++) {
            notification.customFields(pair, i);
            insertField.clearBindings();
            insertField.bindLong(1, id);
            bindNullableString(insertField, 2, pair.key());
            bindNullableString(insertField, 3, pair.value());
            insertField.executeInsert();
        }
        SQLiteStatement insertProperty = notifications.triggerProperties.insertStatement;
        for (int i = 0; i < notification.triggerPropertiesLength(); i++) {
            notification.triggerProperties(pair, i);
            insertProperty.clearBindings();
            insertProperty.bindLong(1, id);
            bindNullableString(insertProperty, 2, pair.key());
            bindNullableString(insertProperty, 3, pair.value());
            insertProperty.executeInsert();
        }
        return id;
    }

    /**
     * SQLiteStatement.bindString rejects null, so null is bound as SQL NULL.
     */
    public static void bindNullableString(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }
}
