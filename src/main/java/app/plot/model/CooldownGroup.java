package app.plot.model;

/**
 * A cooldown group: regions sharing the id are not offered again within the given seconds.
 */
public final class CooldownGroup {
  public final String id;
  /**
   * Length of the cooldown window, in seconds.
   */
  public final int seconds;

  public CooldownGroup(String id, int seconds) {
    this.id = id;
    this.seconds = seconds;
  }

  @Override public String toString() {
    return "CooldownGroup{id='" + id + "', seconds=" + seconds + '}';
  }
}
