package app.plot.model;

import java.util.Date;

/**
 * A region the device dwells in, and when the dwell time is over.
 */
public final class DwellEntry {
  public final String notificationId;
  public final Date expires;

  /**
   * The Date is stored, not copied, so changing it afterwards changes this entry.
   */
  public DwellEntry(String notificationId, Date expires) {
    this.notificationId = notificationId;
    this.expires = expires;
  }
}
