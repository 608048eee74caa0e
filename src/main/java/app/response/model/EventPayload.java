/*
 * Immutable request model for a batch of events with the device's location, accuracy, advertising
 * fields, segmentation properties, features, device options and geo regions. RESPONSE_KEYS lists
 * twelve response key names.
 */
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
     * The double-brace block builds an anonymous ArrayList subclass with capacity 12 for the
     * twelve keys. The unmodifiable wrapper makes add or remove throw
     * UnsupportedOperationException.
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
    public final Collection<EventRecord> events;
    public final Coordinates location;
    public final float accuracy;
    public final Optional<String> advertisingId;
    public final Optional<Boolean> advertisingOptOut;
    public final Map<String, String> segmentationProperties;
    public final Optional<Long> beaconNotificationVersion;
    public final Collection<String> features;
    public final PayloadOptions device;
    public final Collection<GeoRegion> geohashes;

    /**
     * Parameter order differs from field order: beaconNotificationVersion comes before
     * advertisingId and advertisingOptOut, so positional callers must follow this signature, not
     * the field list.
     */
    public EventPayload(String id, Collection<EventRecord> events, Coordinates location, float accuracy, Optional<Long> beaconNotificationVersion, Optional<String> advertisingId, Optional<Boolean> advertisingOptOut, Map<String, String> segmentationProperties, Collection<String> features, PayloadOptions device, Collection<GeoRegion> geohashes) {
        // Collections and the map are stored by reference, not copied, so later changes by the
        // caller show through these fields.
        this.id = id;
        this.events = events;
        this.location = location;
        this.accuracy = accuracy;
        this.advertisingId = advertisingId;
        this.advertisingOptOut = advertisingOptOut;
        this.segmentationProperties = segmentationProperties;
        this.beaconNotificationVersion = beaconNotificationVersion;
        this.features = features;
        this.device = device;
        this.geohashes = geohashes;
    }
}
