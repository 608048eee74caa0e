/*
 * Single event in an EventPayload: id, name, an int age and a string property map, which is stored
 * by reference.
 */
package app.response.model;

import java.util.Map;

public final class EventRecord {
    public final String id;
    public final String name;
    public final int age;
    public final Map<String, String> properties;

    public EventRecord(String id, String name, int age, Map<String, String> properties) {
        this.id = id;
        this.name = name;
        this.age = age;
        this.properties = properties;
    }
}
