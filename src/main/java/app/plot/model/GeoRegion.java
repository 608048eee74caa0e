package app.plot.model;

/**
 * A geohash the device monitors, with the version of the campaign data stored for it; the list is
 * sent to the server so it returns only what changed.
 */
public final class GeoRegion {
  public final String geohash;
  /**
   * There is no equals, so two instances with the same geohash and version are distinct in sets.
   */
  public final long version;

  public GeoRegion(String geohash, long version) {
    this.geohash = geohash;
    this.version = version;
  }

  @Override public String toString() {
    return geohash + ":" + version;
  }
}
