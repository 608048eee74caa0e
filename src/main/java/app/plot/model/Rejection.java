/*
 * Pairs a region with the FailureReason it was turned away for.
 */
package app.plot.model;

public class Rejection {
  public Region region;
  public FailureReason reason;

  public Rejection(Region region, FailureReason reason) {
    this.region = region;
    this.reason = reason;
  }
}
