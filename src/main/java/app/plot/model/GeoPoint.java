package app.plot.model;

/**
 * A location fix: coordinates plus the accuracy radius in metres.
 */
public class GeoPoint extends Coordinates {
  public final float accuracy;

  public GeoPoint(double latitude, double longitude, float accuracy) {
    super(latitude, longitude);
    this.accuracy = accuracy;
  }

  @Override public boolean equals(Object o) {
    // super.equals checks getClass first, so the cast is only reached for another GeoPoint. A
    // GeoPoint never equals a plain Coordinates at the same spot.
    return super.equals(o) && Float.compare(((GeoPoint) o).accuracy, accuracy) == 0;
  }

  @Override public int hashCode() {
    // Adds the accuracy bits to the coordinate hash, matching the extra field in equals.
    return 31 * super.hashCode() + Float.floatToIntBits(accuracy);
  }

  @Override public String toString() {
    return super.toString() + " (" + accuracy + "m)";
  }
}
