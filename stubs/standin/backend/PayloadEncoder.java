// Stand-in for the backend (not part of the SDK): encodes the campaigns of the stand-in's data file
// as the data update the SDK reads (app.push.PushPayload and its nested tables; the slot numbers
// below are the field indexes given there, slot = 4 + 2 * index). Only fields present in the data
// file are written, so the SDK's defaults apply to the others.
package standin.backend;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

final class PayloadEncoder {
    static final byte UPDATE_EMPTY = 0;
    static final byte UPDATE_QUICK = 1;
    static final byte UPDATE_FULL = 2;

    private final FlatBufferBuilder builder = new FlatBufferBuilder(1024).forceDefaults(true);

    /**
     * The whole update: the given geohashes (with their notifications), campaigns and the data
     * file's top-level values.
     */
    byte[] encode(JsonObject data, byte updateType, Collection<JsonObject> geohashes, Collection<JsonObject> campaigns) {
        int geohashVector = tables(geohashes, true);
        int campaignVector = tables(campaigns, false);
        int cooldownVector = data.has("cooldownGroups") ? cooldownGroups(data.getAsJsonArray("cooldownGroups")) : 0;
        builder.startTable(9);
        if (data.has("version")) {
            builder.addLong(0, data.get("version").getAsLong(), 0L);
        }
        builder.addByte(1, updateType, 0);
        builder.addOffset(2, geohashVector, 0);
        if (data.has("suspendInterval")) {
            builder.addInt(3, data.get("suspendInterval").getAsInt(), -1);
        }
        builder.addOffset(4, campaignVector, 0);
        if (data.has("storeEvents")) {
            builder.addBoolean(6, data.get("storeEvents").getAsBoolean(), true);
        }
        if (cooldownVector != 0) {
            builder.addOffset(7, cooldownVector, 0);
        }
        builder.finish(builder.endTable());
        return builder.sizedByteArray();
    }

    private int tables(Collection<JsonObject> items, boolean geohashes) {
        int[] offsets = new int[items.size()];
        int i = 0;
        for (JsonObject item : items) {
            offsets[i++] = geohashes ? geohash(item) : campaign(item);
        }
        return builder.createVectorOfTables(offsets);
    }

    private int geohash(JsonObject geohash) {
        JsonArray notifications = array(geohash, "notifications");
        int[] offsets = new int[notifications.size()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = notification(notifications.get(i).getAsJsonObject());
        }
        int notificationVector = builder.createVectorOfTables(offsets);
        int value = builder.createString(geohash.get("geohash").getAsString());
        builder.startTable(3);
        builder.addOffset(0, value, 0);
        builder.addLong(1, geohash.has("version") ? geohash.get("version").getAsLong() : 0L, 0L);
        builder.addOffset(2, notificationVector, 0);
        return builder.endTable();
    }

    private int campaign(JsonObject campaign) {
        JsonArray rules = array(campaign, "segmentation");
        int[] ruleOffsets = new int[rules.size()];
        for (int i = 0; i < ruleOffsets.length; i++) {
            JsonObject rule = rules.get(i).getAsJsonObject();
            int key = string(rule, "key");
            int value = string(rule, "value");
            builder.startTable(6);
            addString(0, key);
            addString(1, value);
            addInt(2, rule, "propertyType");
            addInt(3, rule, "operator");
            addInt(4, rule, "interval");
            addInt(5, rule, "occurrences");
            ruleOffsets[i] = builder.endTable();
        }
        int ruleVector = builder.createVectorOfTables(ruleOffsets);
        JsonArray timespans = array(campaign, "timespans");
        int[] timespanOffsets = new int[timespans.size()];
        for (int i = 0; i < timespanOffsets.length; i++) {
            JsonObject timespan = timespans.get(i).getAsJsonObject();
            builder.startTable(2);
            addLong(0, timespan, "start");
            addLong(1, timespan, "end");
            timespanOffsets[i] = builder.endTable();
        }
        int timespanVector = builder.createVectorOfTables(timespanOffsets);
        int serverId = string(campaign, "id");
        int message = string(campaign, "message");
        int data = string(campaign, "data");
        int experimentId = string(campaign, "experimentId");
        builder.startTable(13);
        addString(0, serverId);
        addString(1, message);
        addInt(2, campaign, "handlerType");
        addString(3, data);
        addBoolean(4, campaign, "triggerOnExit");
        addInt(5, campaign, "dwellingMinutes");
        addString(6, experimentId);
        addInt(7, campaign, "experimentMessageId");
        addLong(8, campaign, "start");
        addLong(9, campaign, "end");
        addBoolean(10, campaign, "ignoreAppCooldown");
        builder.addOffset(11, ruleVector, 0);
        builder.addOffset(12, timespanVector, 0);
        return builder.endTable();
    }

    private int notification(JsonObject notification) {
        int openingHours = 0;
        if (notification.has("openingHours")) {
            JsonArray days = notification.getAsJsonArray("openingHours");
            builder.startVector(4, days.size(), 4);
            for (int i = days.size() - 1; i >= 0; i--) {
                builder.addInt(days.get(i).isJsonNull() ? -1 : days.get(i).getAsInt());
            }
            openingHours = builder.endVector();
        }
        JsonArray polygon = array(notification, "polygon");
        int[] points = new int[polygon.size()];
        for (int i = 0; i < points.length; i++) {
            JsonObject point = polygon.get(i).getAsJsonObject();
            builder.startTable(3);
            addDouble(0, point, "latitude");
            addDouble(1, point, "longitude");
            addInt(2, point, "matchRange");
            points[i] = builder.endTable();
        }
        int polygonVector = builder.createVectorOfTables(points);
        int customFields = pairs(notification, "customFields");
        int triggerProperties = pairs(notification, "triggerProperties");
        int campaignId = string(notification, "campaignId");
        int geofenceId = string(notification, "geofenceId");
        int beaconUuid = string(notification, "beaconUuid");
        int regionLabel = string(notification, "regionLabel");
        builder.startTable(17);
        addString(0, campaignId);
        addString(1, geofenceId);
        addDouble(2, notification, "latitude");
        addDouble(3, notification, "longitude");
        addInt(4, notification, "matchRange");
        addDouble(5, notification, "matchRangeLat");
        addDouble(6, notification, "matchRangeLong");
        addBoolean(7, notification, "deleteAfterMatch");
        if (openingHours != 0) {
            builder.addOffset(8, openingHours, 0);
        }
        addString(9, beaconUuid);
        addInt(10, notification, "beaconMajorId");
        addInt(11, notification, "beaconMinorId");
        addString(12, regionLabel);
        addBoolean(13, notification, "externalRegion");
        builder.addOffset(14, polygonVector, 0);
        builder.addOffset(15, customFields, 0);
        builder.addOffset(16, triggerProperties, 0);
        return builder.endTable();
    }

    private int pairs(JsonObject owner, String name) {
        if (!owner.has(name)) {
            return builder.createVectorOfTables(new int[0]);
        }
        List<Map.Entry<String, JsonElement>> entries = new java.util.ArrayList<>(owner.getAsJsonObject(name).entrySet());
        int[] offsets = new int[entries.size()];
        for (int i = 0; i < offsets.length; i++) {
            int key = builder.createString(entries.get(i).getKey());
            int value = builder.createString(entries.get(i).getValue().getAsString());
            builder.startTable(2);
            builder.addOffset(0, key, 0);
            builder.addOffset(1, value, 0);
            offsets[i] = builder.endTable();
        }
        return builder.createVectorOfTables(offsets);
    }

    private int cooldownGroups(JsonArray groups) {
        int[] offsets = new int[groups.size()];
        for (int i = 0; i < offsets.length; i++) {
            JsonObject group = groups.get(i).getAsJsonObject();
            int id = builder.createString(group.get("id").getAsString());
            builder.startTable(2);
            builder.addOffset(0, id, 0);
            builder.addLong(1, group.get("value").getAsLong(), 0L);
            offsets[i] = builder.endTable();
        }
        return builder.createVectorOfTables(offsets);
    }

    private static JsonArray array(JsonObject owner, String name) {
        return owner.has(name) ? owner.getAsJsonArray(name) : new JsonArray();
    }

    /** The string's offset, or 0 when the field is missing. */
    private int string(JsonObject owner, String name) {
        return owner.has(name) && !owner.get(name).isJsonNull() ? builder.createString(owner.get(name).getAsString()) : 0;
    }

    private void addString(int slot, int offset) {
        if (offset != 0) {
            builder.addOffset(slot, offset, 0);
        }
    }

    private void addInt(int slot, JsonObject owner, String name) {
        if (owner.has(name)) {
            builder.addInt(slot, owner.get(name).getAsInt(), 0);
        }
    }

    private void addLong(int slot, JsonObject owner, String name) {
        if (owner.has(name)) {
            builder.addLong(slot, owner.get(name).getAsLong(), 0L);
        }
    }

    private void addDouble(int slot, JsonObject owner, String name) {
        if (owner.has(name)) {
            builder.addDouble(slot, owner.get(name).getAsDouble(), 0.0);
        }
    }

    private void addBoolean(int slot, JsonObject owner, String name) {
        if (owner.has(name)) {
            builder.addBoolean(slot, owner.get(name).getAsBoolean(), false);
        }
    }
}
