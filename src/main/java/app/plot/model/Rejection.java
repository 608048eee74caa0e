package app.plot.model;

/**
 * Pairs a region with the reason it was rejected.
 */
public class Rejection {
  public Region context;
  public FailureReason rejection;

  public Rejection(Region context, FailureReason rejection) {
    this.context = context;
    this.rejection = rejection;
  }
}
