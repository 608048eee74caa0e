package app.response.model;

import java.util.Map;

/**
 * All fields are final, but the properties map is stored as passed in, not copied.
 */
public final class EventRecord {
    public final String id;
    public final String name;
    public final int radius;
    public final Map<String, String> properties;

    public EventRecord(String id, String name, int radius, Map<String, String> properties) {
        this.id = id;
        this.name = name;
        this.radius = radius;
        this.properties = properties;
    }
}
