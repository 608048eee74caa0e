/*
 * Loads notification regions (coordinates, beacon ids, message, data, label, experiment ids) from
 * the local SQLite store and turns each joined row into a Region with its cooldown groups,
 * timespans, segmentation properties, custom fields and trigger properties attached. loadByIds
 * fetches chosen rows by internal id, while loadEligible ranks rows by closeness to a point and
 * then drops those outside today's opening hours, outside every campaign timespan, or failing the
 * campaign's segmentation rules. Both paths gather ids while reading the main cursor, then run the
 * loadCooldownGroups, loadTimespans, loadCustomRegionFields and loadTriggerProperties lookups for
 * those ids, and finish with attachDetails. markOffered writes the offered flag that
 * loadEligible's query later filters on.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.PlotUtil;

import app.datasync.UpdateListener;
import app.logging.core.NotificationRepository;
import app.logging.core.Preferences;
import app.plot.model.CooldownGroup;
import app.plot.model.Coordinates;
import app.plot.model.FailureReason;
import app.plot.model.GeoPoint;
import app.plot.model.Region;
import app.plot.model.RegionType;
import app.plot.model.Rejection;
import app.plot.model.SegmentationProperty;
import app.plot.model.SegmentationOperator;
import app.plot.model.Timespan;
import app.system.UtcClock;
import app.util.Absent;
import app.util.ConditionEvaluator;
import app.util.Optional;
import app.util.Present;
import util.text.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Holds no mutable state of its own; every call opens its cursors through databaseHelper and
 * closes them in finally blocks before returning.
 */
public final class NotificationStore implements NotificationRepository {
    public final UtcClock clock;
    public final DatabaseHelper databaseHelper;
    /**
     * loadEligible casts this to SettingsStore to read all stored properties, so any other
     * Preferences implementation makes that call fail with a ClassCastException.
     */
    public final Preferences preferences;
    /**
     * loadEligible throws a NullPointerException if this evaluator, its clock or its historyWriter
     * is null.
     */
    public final ConditionEvaluator conditionEvaluator;


    public NotificationStore(UtcClock clock, DatabaseHelper databaseHelper, Preferences preferences, ConditionEvaluator conditionEvaluator) {
        this.clock = clock;
        this.databaseHelper = databaseHelper;
        this.preferences = preferences;
        this.conditionEvaluator = conditionEvaluator;
    }





    /**
     * Pairs a freshly read Region with the two row values that attachDetails and the timespan
     * filter still need: whether the fixed all-zero cooldown group is skipped, and the campaign
     * table row id, whose decimal text is the key into the timespan map.
     */
    public static final class IntermediateNotification {
        public final Region notification;
        public final boolean ignoreAppCooldown;
        public final long campaignRowId;

        public IntermediateNotification(Region notification, boolean ignoreAppCooldown, long campaignRowId) {
            this.notification = notification;
            this.ignoreAppCooldown = ignoreAppCooldown;
            this.campaignRowId = campaignRowId;
        }

        @Override
        public String toString() {
            return StringUtil.newBuilder("IntermediateNotification{ignoreAppCooldown=").append(this.ignoreAppCooldown)
                    .append(", notification=").append(this.notification)
                    .append('}').toString();
        }
    }

    /**
     * Reads the given notification ids in one joined query and returns the regions open right now
     * with all details attached. The segmentation LEFT JOIN yields one row per property of a
     * campaign, so a region can appear on several rows; the region is built from the first row
     * only, while every row, including rows later dropped by the opening-hours check, still
     * contributes its property.
     */
    public List<Region> loadByIds(Collection<Integer> ids) {
        ArrayList<IntermediateNotification> filtered = new ArrayList<>(ids.size());

        // The ids are Integers, so their decimal text is written straight into the IN list; for
        // ids 4, 7, 9 the list reads "4,7,9" with no comma after the last one.
        StringBuilder placeholders = new StringBuilder(ids.size());
        int counter = 0;
        Iterator<Integer> iterator = ids.iterator();
        while (iterator.hasNext()) {
            Integer id = iterator.next();
            placeholders.append(id.intValue());
            if (counter < ids.size() - 1) {
                placeholders.append(",");
            }
            counter++;
        }
        // Column positions fixed by this select list are the indexes used below: 0 internal id, 1
        // campaign server id, 12 today's opening hours, 17 ignore_app_cooldown, 19 to 24 the
        // segmentation columns, 25 the coalesce over all weekday columns, 26 campaign row id, 27
        // is_polygon.
        String rawQuery = String.format("SELECT n.id internal_id, c.server_id campaign_id, n.geofence_id region_id, " +
                "experiment_id, experiment_message_id, " +
                "latitude, longitude, match_range, beacon_uuid, beacon_major_id, " +
                "beacon_minor_id, c.message, %s opening_hours, c.handler_type, c.data, " +
                "c.trigger_on_exit, c.dwelling_minutes, ignore_app_cooldown, region_label, " +
                "s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM notification n JOIN campaign c ON n.campaignid=c.id " +
                "LEFT JOIN segmentation_property s ON c.id=s.campaignid WHERE n.id IN (%s)",
                currentOpeningHoursColumn(), placeholders.toString());

        // Cooldown group ids to fetch; the fixed all-zero id is always requested so attachDetails
        // can add it to any region that does not ignore it.
        Set<String> groups = new HashSet<>();
        Set<Integer> notificationIds = new HashSet<>(ids.size());
        groups.add("00000000000000000000000000000000");
        Set<String> campaignLocalIds = new HashSet<>();

        Map<String, Map<String,SegmentationProperty>> segmentationPropertiesByCampaignId = new HashMap<>();
        SQLiteDatabase database = databaseHelper.getDatabase();
        Cursor cursor = database.rawQuery(rawQuery, null);
        try {
            while (cursor.moveToNext()) {
                //  load the segmentation property for this region point
                if (!cursor.isNull(19)) {
                    String campaignId = cursor.getString(1);
                    if (!segmentationPropertiesByCampaignId.containsKey(campaignId)) {
                        segmentationPropertiesByCampaignId.put(campaignId, new HashMap<String, SegmentationProperty>());
                    }

                    String key = cursor.getString(19);
                    segmentationPropertiesByCampaignId.get(campaignId).put(
                            key,
                            SegmentationProperty.create(
                                    key, 
                                    cursor.getString(20), 
                                    cursor.getInt(22), 
                                    cursor.getInt(21), 
                                    cursor.isNull(23) ? Absent.INSTANCE : new Present<Integer>(cursor.getInt(23)), 
                                    cursor.isNull(24) ? Absent.INSTANCE : new Present<Integer>(cursor.getInt(24))));
                }
                // Skips rows whose region was already built from an earlier row of the same
                // notification.
                if (!notificationIds.contains(cursor.getInt(0))) {
                    Integer openingHours = cursor.isNull(12) ? null : cursor.getInt(12);
                    boolean ignoreAppCooldown = cursor.getInt(17) != 0;
                    // hasCustomTiming is true when any weekday opening-hours column is set; then a
                    // null value for today means the region is closed all day, since
                    // isWithinOpeningHours returns false for it.
                    boolean hasCustomTiming = !cursor.isNull(25);
                    if (isWithinOpeningHours(openingHours, hasCustomTiming)) {
                        // These indexes match the select list above: handler 13, experiment 3 and
                        // 4, campaign id 1, geofence 2, coordinates 5 and 6, beacon ids 9 and 10,
                        // message 11, data 14, label 18, match range 7, exit flag 15, dwelling 16,
                        // internal id 0, polygon 27.
                        Region region = readNotification(cursor, 13, 3, 4, 1, 2, 5, 6, 9, 10, 11, 14, 18, 7, 15, 16, 0, 27);
                        long campaignRowId = cursor.getLong(26);
                        notificationIds.add(region.id);
                        groups.add(region.campaignId);
                        groups.add(region.cooldownGroupId());
                        // Timespans are looked up only for campaigns without weekday opening
                        // hours; a region with opening hours gets no timespans attached.
                        if (!hasCustomTiming) {
                            campaignLocalIds.add(Long.toString(campaignRowId));
                        }
                        filtered.add(new IntermediateNotification(region, ignoreAppCooldown, campaignRowId));
                    }
                }
            }
        } finally {
            cursor.close();
        }

        //  map the cooldown groups to the notification.
        Map<String, CooldownGroup> loadedCooldownGroups = loadCooldownGroups(database, groups);

        // Every follow-up lookup uses the ids collected above, so regions dropped by the
        // opening-hours check never cause extra queries.
        Map<String, List<Timespan>> timespans = loadTimespans(database, campaignLocalIds);
        Map<Integer, Map<String, String>> customRegionFields = loadCustomRegionFields(database, notificationIds);
        Map<Integer, Map<String, String>> loadedTriggerProperties = loadTriggerProperties(database, notificationIds);
        return attachDetails(filtered, loadedCooldownGroups, timespans, customRegionFields, segmentationPropertiesByCampaignId, loadedTriggerProperties);
    }

    /**
     * Returns every start/end span stored for the given campaign row ids, grouped by id as text;
     * an empty id set returns an immutable empty map without touching the database.
     */
    public final Map<String, List<Timespan>> loadTimespans(SQLiteDatabase database, Set<String> campaignLocalIds) {
        if (campaignLocalIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, List<Timespan>> timespans = new HashMap<>();

        // PlotUtil.withPlaceholders is given the count of bound values; the placeholder count it
        // writes into the query must equal the array length passed next.
        String rawQuery = PlotUtil.withPlaceholders("SELECT campaignId, startTimestamp, endTimestamp FROM timespan WHERE campaignId IN (PARAMETERS);",
                              campaignLocalIds.size());
        // The ids are passed as bound arguments, so their text is matched against the campaignId
        // column rather than pasted into the SQL.
        Cursor cursor = database.rawQuery(rawQuery, campaignLocalIds.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                String campaignLocalId = cursor.getString(0);
                // A null start or end column becomes Absent; loadEligible reads an absent start as
                // 0 and an absent end as Long.MAX_VALUE, so a span with both absent always
                // matches.
                Optional<Date> startDate = cursor.isNull(1) ? Absent.INSTANCE : new Present<Date>(new Date(cursor.getLong(1)));
                Optional<Date> endDate = cursor.isNull(2) ? Absent.INSTANCE : new Present<Date>(new Date(cursor.getLong(2)));
                Timespan timespan = new Timespan(startDate, endDate);
                List<Timespan> list;
                // Creates the per-campaign list on first sight; most campaigns are expected to
                // have few spans, hence the initial capacity of 2.
                if ((list = timespans.get(campaignLocalId)) == null) {
                    list = new ArrayList<>(2);
                    timespans.put(campaignLocalId, list);
                }
                list.add(timespan);
            }
        } finally {
            cursor.close();
        }

        String message = "found timespans: " + timespans;
        return timespans;
    }

    /**
     * Groups key/value rows from custom_region_fields by notification id; an empty id set returns
     * an immutable empty map, and a repeated key for one notification keeps the value of the last
     * row read.
     */
    public final Map<Integer, Map<String, String>> loadCustomRegionFields(SQLiteDatabase database, Set<Integer> notificationIds) {
        if (notificationIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Integer, Map<String, String>> fieldsByNotification = new HashMap<>();

        String rawQuery = PlotUtil.withPlaceholders("SELECT notificationid, \"key\", value FROM custom_region_fields WHERE notificationid IN (PARAMETERS);",
                notificationIds.size());
        Cursor cursor = database.rawQuery(rawQuery, toStringArray(notificationIds));
        try {
            while (cursor.moveToNext()) {
                int notificationId = cursor.getInt(0);
                Map<String, String> fields = fieldsByNotification.get(notificationId);
                if (fields == null) {
                    fields = new HashMap<>();
                    fieldsByNotification.put(notificationId, fields);
                }
                fields.put(cursor.getString(1), cursor.getString(2));
            }
        } finally {
            cursor.close();
        }

        return fieldsByNotification;
    }
    /**
     * Same grouping as loadCustomRegionFields but over trigger_properties; the result is merged
     * into each Region's trigger properties by attachDetails.
     */
    public final Map<Integer, Map<String, String>> loadTriggerProperties(SQLiteDatabase database, Set<Integer> notificationIds) {
        if (notificationIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Integer, Map<String, String>> fieldsByNotification = new HashMap<>();

        String rawQuery = PlotUtil.withPlaceholders("SELECT notificationid, \"key\", value FROM trigger_properties WHERE notificationid IN (PARAMETERS);",
                notificationIds.size());
        Cursor cursor = database.rawQuery(rawQuery, toStringArray(notificationIds));
        try {
            while (cursor.moveToNext()) {
                int notificationId = cursor.getInt(0);
                Map<String, String> fields = fieldsByNotification.get(notificationId);
                if (fields == null) {
                    fields = new HashMap<>();
                    fieldsByNotification.put(notificationId, fields);
                }
                fields.put(cursor.getString(1), cursor.getString(2));
            }
        } finally {
            cursor.close();
        }

        return fieldsByNotification;
    }

    /**
     * Builds the bound-argument array for the IN lists, one string per element in the collection's
     * iteration order, so its length always equals the placeholder count requested from
     * PlotUtil.withPlaceholders with the same size.
     */
    public final String[] toStringArray(Collection<?> collection) {
        String[] strings = new String[collection.size()];
        Iterator<?> iterator = collection.iterator();
        int counter = 0;
        while (iterator.hasNext()) {
            strings[counter] = iterator.next().toString();
            counter++;
        }
        return strings;
    }

    /**
     * An empty collection returns at once; otherwise every notification row whose id is listed
     * gets its offered column set. Ids are Integers, so their decimal text is inlined, while the
     * flag itself is bound as an argument.
     */
    public void markOffered(Collection<Integer> ids, boolean offered) {
        if (ids.isEmpty()) {
            return;
        }
        StringBuilder placeholders = new StringBuilder(ids.size());
        int counter = 0;
        Iterator<Integer> iterator = ids.iterator();
        while (iterator.hasNext()) {
            Integer id = iterator.next();
            placeholders.append(id.intValue());
            if (counter < ids.size() - 1) {
                placeholders.append(",");
            }
            counter++;
        }
        // The flag is bound as 1 or 0, the values the loaders compare offered with.
        databaseHelper.getDatabase().execSQL(String.format("UPDATE notification  SET offered=? WHERE id IN (%s)", placeholders.toString()),
                                              new Object[]{offered ? 1 : 0});
    }

    /**
     * Builds a Region from the current cursor row using caller-supplied column indexes, so the
     * same reader serves the different select lists of loadByIds and loadEligible. Nullable
     * columns become Absent or Present; integer flag columns count as true when non-zero.
     */
    public final Region readNotification(Cursor cursor, int handler, int exId, int emId, int notificationId, int geofenceId, int latId, int longId, int majorId, int minorId, int messageId, int dataId, int regionLabelId, int matchRangeId, int triggerOnExitId, int dwellingId, int internalId, int isPolygonId) {
        // The handler type column is narrowed to a byte and compared below with 4, 2, 3 and 5 to
        // set four separate boolean flags on the Region; any other value leaves all four false.
        byte handlerNumber = (byte) cursor.getShort(handler);
        Optional<Integer> experimentMessageId = Absent.INSTANCE;
        Optional<String> experimentId = Absent.INSTANCE;
        // The experiment message id is read only when an experiment id exists, so both are Present
        // together or both Absent.
        if (!cursor.isNull(exId)) {
            experimentId = new Present<String>(cursor.getString(exId));
            experimentMessageId = new Present<Integer>(cursor.getInt(emId));
        }

        String campaignId = cursor.getString(notificationId);
        // The detail collections start empty here and are filled by attachDetails; the campaign id
        // is also passed alone in a singleton list.
        return new Region(campaignId, 
                          cursor.isNull(geofenceId) ? Absent.INSTANCE : new Present<String>(cursor.getString(geofenceId)),
                          cursor.isNull(latId) ? Absent.INSTANCE : new Present<Coordinates>(new Coordinates(cursor.getDouble(latId),
                                                                                                             cursor.getDouble(longId))),
                          cursor.isNull(majorId) ? Absent.INSTANCE : new Present<Integer>(cursor.getInt(majorId)),
                          cursor.isNull(minorId) ? Absent.INSTANCE : new Present<Integer>(cursor.getInt(minorId)), 
                          cursor.getString(messageId), new LinkedList<>(), cursor.getString(dataId),
                          cursor.getString(regionLabelId), 
                          cursor.isNull(matchRangeId) ? Absent.INSTANCE : new Present<Integer>(cursor.getInt(matchRangeId)), 
                          cursor.getInt(triggerOnExitId) != 0, 
                          cursor.getInt(dwellingId),
                          new LinkedList<>(), 4 == handlerNumber, 2 == handlerNumber,
                          3 == handlerNumber, 5 == handlerNumber, Collections.singletonList(campaignId),
                          new LinkedList<>(), cursor.getInt(internalId), experimentId, experimentMessageId, new HashMap<>(), new HashMap<>(),
                          cursor.getInt(isPolygonId) != 0);
    }

    /**
     * Fetches cooldown_group rows for the given ids and maps id to a CooldownGroup holding the
     * stored value; ids with no row are simply missing from the map, which addCooldownGroup
     * tolerates.
     */
    public final Map<String, CooldownGroup> loadCooldownGroups(SQLiteDatabase database, Set<String> groups) {
        Map<String, CooldownGroup> groupMap = new HashMap<>(groups.size());
        Cursor groupCursor = database.rawQuery(PlotUtil.withPlaceholders("SELECT id, value FROM cooldown_group WHERE id IN (PARAMETERS);",
                                                   groups.size()), groups.toArray(new String[0]));
        try {
            while (groupCursor.moveToNext()) {
                String groupId = groupCursor.getString(0);
                int scoolDownTime = groupCursor.getInt(1);
                groupMap.put(groupId, new CooldownGroup(groupId, scoolDownTime));
            }
        } finally {
            groupCursor.close();
        }
        return groupMap;
    }

    /**
     * Loads up to limit plus 100 joined rows ranked by closeness to the point, filters them by
     * opening hours, campaign timespans and segmentation rules, reports the result and any
     * rejections to the listener, and returns the surviving regions. Pairs in
     * campaignIdAndGeofenceId are appended to the result through a second, unfiltered query.
     */
    public final List<Region> loadEligible(GeoPoint point, int limit, boolean offered, RegionType regionType, Collection<String> campaignIdAndGeofenceId, UpdateListener listener) {
        // Coordinates and match range come from the polygon table when a polygon row exists,
        // otherwise from the notification row. is_inside compares the point with a box of
        // match_range_lat by match_range_long around those coordinates, and rows with no
        // coordinates also count as inside; distance is the squared difference in degrees, used
        // only for ordering. Example: a point 0.003 north and 0.004 east of a region gives
        // distance 0.000025.
        final String QUERY_DISTANCE_ORDERED = "SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, " +
                "match_range, CASE WHEN (((CAST(? AS REAL) BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) AND (CAST(? AS REAL) between (longitude - match_range_long) AND (longitude + match_range_long))) OR (latitude IS NULL AND longitude IS NULL)) THEN 1 ELSE 0 END is_inside," +
                "((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, " +
                "s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM " +
                "(SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, offered," +
                "beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c ON n.campaignid=c.id " +
                "LEFT JOIN segmentation_property s ON c.id = s.campaignid " +
                "WHERE %s (((offered = 0) OR (offered is NULL) OR (offered = ?)) AND (((? >= c.campaign_start_timestamp) OR (c.campaign_start_timestamp IS NULL)) AND ((? <= c.campaign_end_timestamp) OR (c.campaign_end_timestamp IS NULL))))) " +
                "ORDER BY is_inside desc, distance LIMIT ?";
        // Has no offered, campaign date, region type or LIMIT condition; its WHERE is only the OR
        // of the requested campaign and geofence pairs, so listed pairs are returned whatever
        // their offered state or campaign dates. Rows without coordinates are not counted as
        // inside here.
        final String QUERY_NO_OFFSET = " SELECT c.server_id campaign_id, geofence_id, experiment_id, experiment_message_id, latitude, longitude, c.message, c.trigger_on_exit, c.dwelling_minutes, c.handler_type, c.data, " +
                "match_range, CASE WHEN ((CAST(? AS REAL) BETWEEN (latitude - match_range_lat) AND (latitude + match_range_lat)) AND (CAST(? AS REAL) between (longitude - match_range_long) AND (longitude + match_range_long))) THEN 1 ELSE 0 END is_inside, " +
                "((latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)) distance, %s opening_hours, n.id, beacon_major_id, beacon_minor_id, ignore_app_cooldown, region_label, " +
                "s.key, s.value, s.property_type, s.operator, s.interval, s.occurrences, coalesce(opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun) opening_hours_set, c.id, n.is_polygon FROM " +
                "(SELECT geofence_id, CASE WHEN p.latitude is null THEN n.latitude ELSE p.latitude END latitude, CASE WHEN p.longitude is null THEN n.longitude ELSE p.longitude END longitude, CASE WHEN p.match_range is null THEN n.match_range ELSE p.match_range END match_range, n.id, beacon_major_id, beacon_minor_id, region_label, match_range_lat, match_range_long, opening_hours_mon, opening_hours_tue, opening_hours_wed, opening_hours_thu, opening_hours_fri, opening_hours_sat, opening_hours_sun, offered," +
                "beacon_uuid, campaignid, is_polygon, is_external_region FROM notification n LEFT JOIN polygon p on p.notification_internal_id = n.id) n JOIN campaign c ON n.campaignid=c.id " +
                "LEFT JOIN segmentation_property s ON c.id = s.campaignid " +
                "WHERE %s";
        try {
            ArrayList<IntermediateNotification> filtered = new ArrayList<>(limit);
            ArrayList<Rejection> rejections = new ArrayList<>();

            SQLiteDatabase database = databaseHelper.getDatabase();

            Map<String, Map<String, SegmentationProperty>> segmentationPropertiesByCampaignId = new HashMap<>();
            Set<String> groups = new HashSet<>();
            Set<String> campaignLocalIds = new HashSet<>();
            Set<Integer> notificationIds = new HashSet<>();
            // Asked once up front; when false, no Rejection objects are collected anywhere below
            // and the listener receives an empty rejection list.
            boolean shouldRetry = listener.shouldRetry();
            groups.add("00000000000000000000000000000000");
            Date now = new Date();
            // Campaign start and end timestamps are compared with the wall-clock time shifted by
            // the default time zone offset; in a zone at UTC+2 this adds 7,200,000 ms to the
            // current epoch milliseconds.
            int timeZoneOffset = TimeZone.getDefault().getOffset(now.getTime());
            String currentTime = String.valueOf(now.getTime() + timeZoneOffset);
            String openingHoursColumn = currentOpeningHoursColumn();
            String condition = null;
            // The filter opens a parenthesis that the final closing parenthesis of
            // QUERY_DISTANCE_ORDERED balances. For BEACON it reads "( beacon_uuid IS NOT NULL AND
            // (NOT is_external_region) AND ", and for EXTERNAL "( beacon_uuid IS NULL AND
            // (is_external_region) AND ".
            StringBuilder regionFilter = new StringBuilder("( beacon_uuid IS NULL");
            if(RegionType.BEACON.equals(regionType)){
                condition = "beacon_uuid IS NOT NULL";
                regionFilter = new StringBuilder("( " +condition);
            }
            regionFilter.append(" AND ");
            // Only EXTERNAL keeps external regions; every other type, BEACON included, excludes
            // them.
            if(RegionType.EXTERNAL.equals(regionType)) {
                condition = "is_external_region";
                regionFilter.append("(" + condition + ")");
            } else {
                condition = "NOT is_external_region";
                regionFilter.append("(" + condition + ")");
            }
            regionFilter.append(" AND ");

            String rawQuery;
            if (!campaignIdAndGeofenceId.isEmpty()) {
                StringBuilder appendCampaignIdClause = new StringBuilder();
                if (!campaignIdAndGeofenceId.isEmpty()) {
                    int counter = 1;
                    for (String serverIdAndGeofId : campaignIdAndGeofenceId) {
                        // Each entry must hold a campaign server id and a geofence id separated by
                        // ';'; an entry without ';' throws ArrayIndexOutOfBoundsException. The
                        // entry "abc;g1" becomes "( c.server_id='abc' AND geofence_id='g1' )".
                        String[] split = serverIdAndGeofId.split(";");
                        // quotes are doubled so the ids stay inside their SQL string literals
                        StringUtil.append(appendCampaignIdClause, "( c.server_id='", split[0].replace("'", "''"), "' AND geofence_id='", split[1].replace("'", "''"));
                        appendCampaignIdClause.append("' )");
                        if (counter < campaignIdAndGeofenceId.size()) {
                            appendCampaignIdClause.append(" OR ");
                            counter++;
                        }
                    }
                }
                // The format arguments fill the four %s slots in order: today's opening-hours
                // column and the region filter for the ranked query, then the column again and the
                // pair clause for the appended query. The ranked query is wrapped in a subselect
                // so its ORDER BY and LIMIT apply only to that part.
                rawQuery = String.format("SELECT * FROM ( " +
                        QUERY_DISTANCE_ORDERED +
                        ") UNION ALL" +
                        QUERY_NO_OFFSET,
                        openingHoursColumn, regionFilter.toString(), openingHoursColumn, appendCampaignIdClause.toString());
            } else {
                rawQuery = String.format("SELECT * FROM ( " + QUERY_DISTANCE_ORDERED + ") ", openingHoursColumn, regionFilter.toString());
            }

            // Bound in query order: latitude and longitude for the is_inside test, latitude twice
            // and longitude twice for the distance, the offered flag, the adjusted time twice for
            // the campaign start and end checks, and limit plus 100 for LIMIT. Rows with offered 0
            // or NULL always pass; a true flag also lets rows with offered 1 through.
            String[] arr = { String.valueOf(point.latitude), String.valueOf(point.longitude),
                        String.valueOf(point.latitude), String.valueOf(point.latitude),
                        String.valueOf(point.longitude), String.valueOf(point.longitude),
                        String.valueOf(offered ? 1 : 0),
                        currentTime, currentTime, String.valueOf(limit + 100)};
            Cursor cursor = database.rawQuery(rawQuery, arr);
            try {
                while (cursor.moveToNext()) {
                    // The indexes follow the select list: 14 today's opening hours, 18
                    // ignore_app_cooldown, 26 the coalesce over all weekday columns, 27 campaign
                    // row id, 28 is_polygon.
                    boolean ignoreAppCooldown = cursor.getInt(18) != 0;
                    Integer openingHours = cursor.isNull(14) ? null : cursor.getInt(14);
                    boolean hasCustomTiming = !cursor.isNull(26);
                    Region region = readNotification(cursor, 9, 2, 3, 0, 1, 4, 5, 16, 17, 6, 10, 19, 11, 7, 8, 15, 28);
                    // The region is read before the check so that a rejection can name it.
                    if (isWithinOpeningHours(openingHours, hasCustomTiming)) {
                        long campaignRowId = cursor.getLong(27);
                        groups.add(region.campaignId);
                        groups.add(region.cooldownGroupId());
                        if (!hasCustomTiming) {
                            campaignLocalIds.add(Long.toString(campaignRowId));
                        }
                        notificationIds.add(region.id);
                        // Collects this row's segmentation property into the per-campaign map, one
                        // property per row of the segmentation join.
                        collectSegmentation(region, segmentationPropertiesByCampaignId, cursor);
                        filtered.add(new IntermediateNotification(region, ignoreAppCooldown, campaignRowId));
                    } else if (shouldRetry) {
                        rejections.add(new Rejection(region, FailureReason.OUTSIDE_OPENING_HOURS));
                    }
                }
            } finally {
                cursor.close();
            }

            Map<String, CooldownGroup> loadedCooldownGroups = loadCooldownGroups(database, groups);
            Map<String, List<Timespan>> timespans = loadTimespans(database, campaignLocalIds);
            Map<Integer, Map<String, String>> customRegionFields = loadCustomRegionFields(database, notificationIds);
            Map<Integer, Map<String, String>> triggerProperties = loadTriggerProperties(database, notificationIds);
            LinkedList<IntermediateNotification> timeFiltered = new LinkedList<>();
            // Recomputes the shifted local time for the timespan test, the same way as the value
            // bound for the campaign start and end checks.
            Date date = new Date();
            long time = date.getTime() + TimeZone.getDefault().getOffset(date.getTime());

            for (IntermediateNotification filter : filtered) {
                // No entry means the campaign had opening hours or no stored spans, so the region
                // is kept.
                List<Timespan> descriptions = timespans.get(Long.toString(filter.campaignRowId));
                if (descriptions == null) {
                    timeFiltered.add(filter);
                } else if (!descriptions.isEmpty()) {
                    boolean isInTimeSpan = false;
                    for (Timespan indx : descriptions) {
                        // The region is kept if any single span contains the time. Example: a span
                        // starting at 1000 with no end contains the time 5000, because the end is
                        // read as Long.MAX_VALUE.
                        long start = indx.startDate.isPresent() ? indx.startDate.get().getTime() : 0;
                        long end = indx.endDate.isPresent() ? indx.endDate.get().getTime() : Long.MAX_VALUE;
                        if (start <= time && time <= end) {
                            isInTimeSpan = true;
                            break;
                        }
                    }
                    // Timespan misses are reported with the same OUTSIDE_OPENING_HOURS reason as
                    // opening-hour misses.
                    if (!isInTimeSpan) {
                        if (shouldRetry) {
                            rejections.add(new Rejection(filter.notification, FailureReason.OUTSIDE_OPENING_HOURS));
                        }
                    } else {
                        timeFiltered.add(filter);
                    }
                } else {
                    timeFiltered.add(filter);
                }
            }


            // Stored property values keyed by qualified key; each non-custom segmentation property
            // is looked up here by its qualifiedKey.
            Map<String, String> properties = ((SettingsStore) this.preferences).getAllProperties();
            ConditionEvaluator conditionEvaluator = this.conditionEvaluator;

            // throw null raises a NullPointerException, which the outer catch rethrows unchanged.
            if (conditionEvaluator == null) {
                throw null;
            }
            // campaigns that fail at least one segmentation property
            Set<String> rejectedCampaigns = new HashSet<>();
            // Map from campaign to list of properties that require history.
            Map<String, List<SegmentationProperty>> remainingFilters = new HashMap<>();
            // A campaign is rejected as soon as one non-custom property is missing from the stored
            // properties or fails to match. Custom properties are only gathered here and checked
            // later against the segmentation history.
            for (Map.Entry<String, Map<String, SegmentationProperty>> entry : segmentationPropertiesByCampaignId.entrySet()) {
                boolean failed = false;
                String campaignId = entry.getKey();
                for (SegmentationProperty property : entry.getValue().values()) {
                    if (property.segmentationPropertyType == SegmentationProperty.PROPERTY_TYPE_CUSTOM) {
                        List<SegmentationProperty> newFilter;
                        if (remainingFilters.containsKey(campaignId) ) {
                            newFilter = remainingFilters.get(campaignId);
                        } else {
                            newFilter = new LinkedList<>();
                            remainingFilters.put(campaignId, newFilter);
                        }
                        newFilter.add(property);
                        // No other evaluation is required. The remaining filters is populated above.
                        continue;
                    }
                    // A property with no stored value fails the campaign outright.
                    if (!properties.containsKey(property.qualifiedKey())) {
                        failed = true;
                        break;
                    }
                    String value = properties.get(property.qualifiedKey());

                    // result stays false when parsing throws, since the empty catch swallows the
                    // exception, and when the type or operator matches no case; either way the
                    // campaign is rejected.
                    boolean result = false;
                    try {
                        switch (property.segmentationPropertyType) {
                            case SegmentationProperty.PROPERTY_TYPE_BOOLEAN:
                                Boolean booleanValue = Boolean.valueOf(value);
                                // Boolean properties can pass only with the equality operator; any
                                // other operator fails.
                                result = property.operator == SegmentationOperator.EQ_SEGMENTATION_OPERATOR ? booleanValue.equals(property.value) : false;
                                break;
                            case SegmentationProperty.PROPERTY_TYPE_DATE:
                                // Date values are stored as epoch milliseconds in text, so
                                // "86400000" becomes one day after the epoch; non-numeric text
                                // fails parsing and rejects the campaign.
                                Date dateValue = new Date(Long.valueOf(value));
                                result = ConditionEvaluator.matches(property, dateValue);
                                break;
                            case SegmentationProperty.PROPERTY_TYPE_DECIMAL:
                                result = ConditionEvaluator.matches(property, Double.valueOf(value));
                                break;
                            case SegmentationProperty.PROPERTY_TYPE_INTEGER:
                                Integer integerValue = Integer.valueOf(value);
                                result = ConditionEvaluator.matches(property, integerValue);
                                break;
                            case SegmentationProperty.PROPERTY_TYPE_STRING:
                                // String comparisons are case-sensitive; an operator not listed
                                // leaves result false.
                                switch (property.operator) {
                                    case EQ_SEGMENTATION_OPERATOR:
                                        result = value.equals(property.value);
                                        break;
                                    case CONTAINS_SEGMENTATION_OPERATOR:
                                        result = value.contains((String) property.value);
                                        break;
                                    case N_CONTAINS_SEGMENTATION_OPERATOR:
                                        result = !value.contains((String) property.value);
                                        break;
                                    case NE_SEGMENTATION_OPERATOR:
                                        result = !value.equals(property.value);
                                        break;
                                }
                                break;
                        }
                    } catch (Exception e) {
                    }
                    if (!result) {
                        failed = true;
                        break;
                    }
                }
                if (failed) {
                    rejectedCampaigns.add(entry.getKey());
                }
            }

            // the remaining filters map now has only the segmentation properties which require local data to be evaluated
            if (!remainingFilters.isEmpty()) {
                // the mapping here is from segmentation property key to campaign id
                HashMap<String, String> propertyToCampaignId = new HashMap<>();
                // the segmentation properties required to check the local data
                LinkedList<SegmentationProperty> needsCheck = new LinkedList<>();

                // Flattens all deferred properties from every campaign into one list, so the
                // history is queried once for all of them.
                for (Map.Entry<String, List<SegmentationProperty>> entry : remainingFilters.entrySet()) {
                    for (SegmentationProperty property : entry.getValue()) {
                        propertyToCampaignId.put(property.key, entry.getKey());
                        needsCheck.add(property);
                    }
                }
                List<SegmentationProperty> frequencyValues = needsCheck;
                // freq capped prop with their respective campaign ID.
                Map<String, List<SegmentationProperty>> frequencyCappedPropertiesByCampaignId = remainingFilters;

                SegmentationHistoryWriter segmentationHistoryWriter = conditionEvaluator.historyWriter;
                if (conditionEvaluator.clock == null) {
                    throw null;
                }
                // The history cutoff uses the plain epoch time, without the time zone offset used
                // for campaign dates.
                long modifiedTime = new Date().getTime();

                // Count the history entries of each property within its interval
                if (segmentationHistoryWriter == null) {
                    throw null;
                }
                List<String> valuesPlaceholder = new ArrayList<>(2 * frequencyValues.size());
                StringBuilder where = new StringBuilder();

                int counter = 1;
                // Builds one grouped count per property and joins them with UNION ALL; two
                // properties give two SELECTs and four bound values.
                for (SegmentationProperty freqProp : frequencyValues) {
                    // An absent interval gives 0 seconds, so only history entries with timestamps
                    // after now are counted.
                    int startSecondsAgo = freqProp.intervalSeconds.orElse(0);
                    where.append("SELECT segmentation_id, count(*) FROM ")
                            .append("notification_segmentation_history")
                            .append(" WHERE segmentation_id=? AND timestamp > ? GROUP BY segmentation_id");
                    valuesPlaceholder.add(freqProp.key);
                    // The cutoff is now minus the interval in milliseconds; an interval of 3600
                    // seconds gives now minus 3,600,000.
                    valuesPlaceholder.add(Long.toString(modifiedTime - startSecondsAgo * 1000L));
                    if (counter < frequencyValues.size()) {
                        where.append(" UNION ALL ");
                        counter++;
                    }
                }
                Map<String, Integer> loadedHistory = new HashMap<>(frequencyValues.size());
                // The history is read through the segmentation history writer's database helper;
                // each result row holds one segmentation id and its count.
                Cursor historyCursor = segmentationHistoryWriter.database.getDatabase().rawQuery(where.toString(), valuesPlaceholder.toArray(new String[valuesPlaceholder.size()]));

                try {
                    while (historyCursor.moveToNext()) {
                        String propertyKey = historyCursor.getString(0);
                        int count = historyCursor.getInt(1);
                        loadedHistory.put(propertyKey, count);
                    }
                } finally {
                    historyCursor.close();
                }

                Set<String> notAllowed = new HashSet<>();
                for (Map.Entry<String, List<SegmentationProperty>> entry : frequencyCappedPropertiesByCampaignId.entrySet()) {
                    for (SegmentationProperty frequencyCappedProperty : entry.getValue()) {
                        // Compare the stored history count with the frequency capping
                        int storedValue = loadedHistory.containsKey(frequencyCappedProperty.key) ? loadedHistory.get(frequencyCappedProperty.key) : 0;
                        // Requires the occurrences column to have been set for every custom
                        // property; an absent value makes get fail.
                        int comparisonValue = frequencyCappedProperty.occurrences.get();

                        boolean isValid = false;
                        // If any one of the frequency values dont qualify, then this campaign ID can be rejected
                        switch (frequencyCappedProperty.operator) {
                            case EQ_SEGMENTATION_OPERATOR:
                                isValid = storedValue == comparisonValue;
                                break;
                            case NE_SEGMENTATION_OPERATOR:
                                isValid = storedValue != comparisonValue;
                                break;
                            case LT_SEGMENTATION_OPERATOR:
                                isValid = storedValue < comparisonValue;
                                break;
                            case GT_SEGMENTATION_OPERATOR:
                                isValid = storedValue > comparisonValue;
                                break;
                            case LE_SEGMENTATION_OPERATOR:
                                isValid = storedValue <= comparisonValue;
                                break;
                            case GE_SEGMENTATION_OPERATOR:
                                isValid = storedValue >= comparisonValue;
                                break;
                        }

                        if (!isValid) {
                            notAllowed.add(entry.getKey());
                            break;
                        }
                    }
                }
                // Campaigns failing the history check join those that failed the stored-property
                // check.
                rejectedCampaigns.addAll(notAllowed);
            }
            // remove the notifications whose campaign has been judged to be filtered.
            LinkedList<IntermediateNotification> segmentationFiltered = new LinkedList<>();
            // Filters the time-filtered list, so the segmentation step only sees regions that
            // passed both opening hours and timespans.
            for (IntermediateNotification entry : timeFiltered) {
                if (rejectedCampaigns.contains(entry.notification.campaignId)) {
                    if (shouldRetry) {
                        rejections.add(new Rejection(entry.notification, FailureReason.SEGMENTATION_FILTERED));
                    }
                } else {
                    segmentationFiltered.add(entry);
                }
            }

            // Details are attached only to survivors, but the lookup maps were built from every
            // row that passed opening hours.
            List<Region> regions = attachDetails(segmentationFiltered, loadedCooldownGroups, timespans, customRegionFields, segmentationPropertiesByCampaignId, triggerProperties);
            regions.size();
            // The listener receives the rejections, the final regions and the queried point before
            // the list is returned.
            listener.onLoaded(rejections, regions, point);
            return regions;
        } catch (Throwable th) {
            // rethrowUnchecked never returns; the throw keyword here only satisfies the compiler,
            // and the original Throwable propagates with its type intact.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Adds the segmentation property on the current loadEligible row to its campaign's map, keyed
     * by qualified key. Rows whose segmentation key column is null, meaning the campaign has no
     * properties, add nothing but still leave no map entry for the campaign.
     */
    public final void collectSegmentation(Region region, Map<String, Map<String, SegmentationProperty>> segmentationPropertiesByCampaignId, Cursor cursor)
    {
        Map<String, SegmentationProperty> collected;
        if (!cursor.isNull(20)) {
            if (segmentationPropertiesByCampaignId.containsKey(region.campaignId)) {
                collected = segmentationPropertiesByCampaignId.get(region.campaignId);
            } else {
                collected = new HashMap<>();
                segmentationPropertiesByCampaignId.put(region.campaignId, collected);
            }
            String key = cursor.getString(20);
            // The presence test uses the raw key while the entry is stored under the qualified
            // key.
            if (!collected.containsKey(key)) {
                SegmentationProperty prop = SegmentationProperty.create(key,
                        cursor.getString(21),
                        cursor.getInt(23),
                        cursor.getInt(22),
                        cursor.isNull(24) ? Absent.INSTANCE : new Present<Integer>(cursor.getInt(24)),
                        cursor.isNull(25) ? Absent.INSTANCE : new Present<Integer>(cursor.getInt(25)));
                // Column 23 is the operator and 22 the property type, matching the argument order
                // used in loadByIds.
                collected.put(prop.qualifiedKey(), prop);
            }
        }
    }
    /**
     * Maps today's weekday from the default-zone Calendar to the opening-hours column name that
     * both queries insert into their SQL with %s.
     */
    public final String currentOpeningHoursColumn() {
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return "opening_hours_sun";
            case Calendar.MONDAY:
                return "opening_hours_mon";
            case Calendar.TUESDAY:
                return "opening_hours_tue";
            case Calendar.WEDNESDAY:
                return "opening_hours_wed";
            case Calendar.THURSDAY:
                return "opening_hours_thu";
            case Calendar.FRIDAY:
                return "opening_hours_fri";
            case Calendar.SATURDAY:
                return "opening_hours_sat";
            default:
                return null;
        }
    }

    /**
     * Returns true without reading the clock when the notification has no weekday opening hours at
     * all; otherwise a null value for today means closed. Both bounds are inclusive to the minute,
     * and a closing time before the opening time never matches.
     */
    public final boolean isWithinOpeningHours(Integer openingHours, boolean useCustomOpeningHours) {
        if (!useCustomOpeningHours) {
            return true;
        }
        if (openingHours == null) {
            return false;
        }
        boolean inTimespan = false;
        Date date = new Date();
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(date);
        // The packed value holds four bytes from least significant up: opening hour, opening
        // minute, closing hour, closing minute. Example: 9 + (30 << 8) + (17 << 16) gives open
        // 09:30, close 17:00, so 12:15 is inside and 17:01 is outside.
        int openingHour = (openingHours & 255) >> 0;
        int openingMinute = (openingHours & 0xff00) >> 8;
        int closingHour = (openingHours & 16711680) >> 16;
        int closingMinute = (openingHours & -16777216) >> 24;
        int hour = startCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = startCalendar.get(Calendar.MINUTE);
        if ((hour > openingHour || (hour == openingHour && minute >= openingMinute)) && (hour < closingHour || (hour == closingHour && minute <= closingMinute))) {
            inTimespan = true;
        }
        return inTimespan;
    }

    /**
     * Appends the group only when it was loaded; unknown ids are ignored silently.
     */
    public final void addCooldownGroup(String id, List<CooldownGroup> list, Map<String, CooldownGroup> map) {
        CooldownGroup group = map.get(id);
        if (group != null) {
            list.add(group);
        }
    }

    /**
     * Merges the loaded lookups into each region in place and returns them in input order. A
     * non-polygon region whose id was already seen is dropped, so duplicate rows for one
     * notification collapse to the first.
     */
    public final List<Region> attachDetails(Collection<IntermediateNotification> notifications, Map<String, CooldownGroup> loadedCooldownGroups, Map<String, List<Timespan>> timespans, Map<Integer, Map<String, String>> customRegionFields, Map<String, Map<String, SegmentationProperty>> segmentationPropertiesByCampaignId, Map<Integer, Map<String, String>> triggerProperties) {
        Set<Integer> seenNotificationIds = new HashSet<>(notifications.size());
        ArrayList<Region> newRegions = new ArrayList<>(notifications.size());
        for (IntermediateNotification notification : notifications) {
            // duplicates are skipped unless the region is a polygon
            if (seenNotificationIds.contains(notification.notification.id) && !notification.notification.polygon) {
                continue;
            }
            Region region = notification.notification;
            List<CooldownGroup> cooldownGroups = region.cooldownGroups;

            // Cooldown groups are added in a fixed order: the all-zero group unless
            // ignoreAppCooldown is set, then the campaign's group, then the region's own cooldown
            // group.
            if (!notification.ignoreAppCooldown) {
                addCooldownGroup("00000000000000000000000000000000", cooldownGroups, loadedCooldownGroups);
            }
            addCooldownGroup(region.campaignId, cooldownGroups, loadedCooldownGroups);
            addCooldownGroup(region.cooldownGroupId(), cooldownGroups, loadedCooldownGroups);
            // Timespans are keyed by the campaign row id as text, the same key loadTimespans used.
            List<Timespan> regionTimespans = timespans.get(Long.toString(notification.campaignRowId));
            if (regionTimespans != null) {
                region.timespans.addAll(regionTimespans);
            }
            if (segmentationPropertiesByCampaignId.containsKey(region.campaignId)) {
                // All regions of one campaign receive the same properties from the shared
                // per-campaign map.
                region.segmentationProperties.addAll(segmentationPropertiesByCampaignId.get(region.campaignId).values());
            }
            Map<String, String> custFields = customRegionFields.get(region.id);
            if (custFields != null) {
                region.customRegionFields.putAll(custFields);
            }
            Map<String, String> propertyFields = triggerProperties.get(region.id);
            if (propertyFields != null) {
                region.triggerProperties.putAll(propertyFields);
            }
            newRegions.add(region);
            // The id is recorded only after the region is added, so the first occurrence is always
            // kept.
            seenNotificationIds.add(notification.notification.id);
        }
        return newRegions;
    }

    /**
     * Throws any Throwable without declaring it: generic erasure turns the cast to T into an
     * unchecked no-op, so checked exceptions pass through unwrapped.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
