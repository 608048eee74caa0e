package app.plot.model;

/**
 * A latitude/longitude pair in degrees.
 */
public class Coordinates {
  public final double latitude;
  public final double longitude;

  public Coordinates(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Coordinates that = (Coordinates) o;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This keeps equals
    // consistent with hashCode.
    return Double.compare(that.latitude, latitude) == 0 && Double.compare(that.longitude, longitude) == 0;
  }

  @Override public int hashCode() {
    // Each coordinate is folded the same way Double.hashCode does it, so equal values hash alike.
    long bits = Double.doubleToLongBits(latitude);
    int result = (int) (bits ^ (bits >>> 32));
    bits = Double.doubleToLongBits(longitude);
    return 31 * result + (int) (bits ^ (bits >>> 32));
  }

  @Override public String toString() {
    // Printed as "latitude,longitude", for example "52.1,4.3".
    return latitude + "," + longitude;
  }
}
