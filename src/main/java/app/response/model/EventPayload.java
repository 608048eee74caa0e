package app.response.model;

import app.plot.model.Coordinates;
import app.plot.model.GeoRegion;
import app.util.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class EventPayload {
    /**
     * Fixed list of twelve keys. The unmodifiable wrapper makes add or remove throw
     * UnsupportedOperationException. The double-brace block creates an anonymous ArrayList
     * subclass to fill the list once at class load.
     */
    public static final List<String> RESPONSE_KEYS = Collections.unmodifiableList(new ArrayList<String>(12) {{
            add("version2response");
            add("regionExit");
            add("cooldownGroups");
            add("cooldownOverride");
            add("landingPage");
            add("resendability");
            add("geotrigger");
            add("suspend");
            add("applink");
            add("segmentationIds");
            add("externalRegion");
            add("country");
        }});

    public final String id;
    public final Collection<EventRecord> regions;
    public final Coordinates location;
    public final float radius;
    public final Optional<String> notificationId;
    public final Optional<Boolean> suspended;
    public final Map<String, String> data;
    public final Optional<Long> timestamp;
    public final Collection<String> segmentationIds;
    public final PayloadOptions settings;
    public final Collection<GeoRegion> actions;

    /**
     * Parameter order differs from field order: timestamp comes before notificationId and
     * suspended, so positional callers must follow this signature, not the field list.
     */
    public EventPayload(String id, Collection<EventRecord> regions, Coordinates location, float radius, Optional<Long> timestamp, Optional<String> notificationId, Optional<Boolean> suspended, Map<String, String> data, Collection<String> segmentationIds, PayloadOptions settings, Collection<GeoRegion> actions) {
        this.id = id;
        this.regions = regions;
        this.location = location;
        this.radius = radius;
        this.notificationId = notificationId;
        this.suspended = suspended;
        this.data = data;
        this.timestamp = timestamp;
        this.segmentationIds = segmentationIds;
        this.settings = settings;
        this.actions = actions;
    }
}
