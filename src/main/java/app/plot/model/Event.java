package app.plot.model;

import java.util.Date;
import java.util.Map;

/**
 * One stored analytics event (a row of the events table): unique id, type, time and extra values.
 */
public final class Event {
  public final String id;
  public final String type;
  public final Date createdAt;
  public final Map<String, String> properties;

  public Event(String id, String type, Date createdAt, Map<String, String> properties) {
    this.id = id;
    this.type = type;
    this.createdAt = createdAt;
    this.properties = properties;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Equality uses only id. Two events with the same id but different contents count as one in a
    // Set, such as those the ApiClient methods take.
    return id.equals(((Event) o).id);
  }

  @Override public int hashCode() {
    // id must not be null for equals and hashCode.
    return id.hashCode();
  }

  @Override public String toString() {
    return "Event{id='" + id + "', type='" + type + "', createdAt=" + createdAt + ", properties=" + properties + '}';
  }
}
