/*
 * Lists region kinds, each with a numeric code and a lowercase label, and looks kinds up by label.
 */
package app.plot.model;

public enum RegionType {
  GEOFENCE(0, "geofence"),
  BEACON(1, "beacon"),
  EXTERNAL(2, "external");

  public static final RegionType[] ALL = {GEOFENCE, BEACON, EXTERNAL};

  public final String label;
  public final int code;

  RegionType(int code, String label) {
    this.code = code;
    this.label = label;
  }

  /**
   * Matches labels case-insensitively, so "Beacon" yields BEACON. An unknown or null name throws
   * IllegalArgumentException.
   */
  public static RegionType fromName(final String name) {
    for (final RegionType regionType : ALL) {
      if (regionType.label.equalsIgnoreCase(name)) {
        return regionType;
      }
    }
    throw new IllegalArgumentException("Unknown type: " + name);
  }

  @Override public String toString() {
    return label;
  }
}
