package app.plot.model;

import java.util.UUID;

/**
 * An iBeacon sighting: proximity UUID, major and minor.
 */
public final class BeaconTrigger {
  public final UUID uuid;
  public final int major;
  public final int minor;

  public BeaconTrigger(UUID uuid, int major, int minor) {
    this.uuid = uuid;
    this.major = major;
    this.minor = minor;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    BeaconTrigger that = (BeaconTrigger) o;
    // uuid must not be null, because equals and hashCode call its methods.
    return major == that.major && minor == that.minor && uuid.equals(that.uuid);
  }

  @Override public int hashCode() {
    // Mixes the same three fields that equals compares, so equal triggers hash alike.
    return 31 * (31 * uuid.hashCode() + major) + minor;
  }

  @Override public String toString() {
    // Printed as uuid:major:minor.
    return uuid + ":" + major + ":" + minor;
  }
}
