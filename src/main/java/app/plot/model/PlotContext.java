/*
 * Carries one trigger's context: the source and class that fired it, a label, a creation date, a
 * fresh random UUID, an empty ContextPayload for logging and an int lock that starts at 1.
 * toString lists every field except label.
 */
package app.plot.model;

import java.util.Date;
import java.util.UUID;

public final class PlotContext {

  public final TriggerSource triggerType;
  public final Class<?> triggerClass;
  public ContextPayload logContext;
  public UUID uuid;
  public Date creationDate;
  public int lock;
  public String label;

  public PlotContext(TriggerSource triggerType, String label, Class<?> triggerClass, Date creationDate) {
    this.triggerType = triggerType;
    this.label = label;
    this.triggerClass = triggerClass;
    this.uuid = UUID.randomUUID();
    this.logContext = new ContextPayload();
    this.creationDate = creationDate;
    this.lock = 1;
  }

  @Override
  public String toString() {
    return "PlotContext{" +
            "logContext=" + logContext +
            ", triggerClass=" + triggerClass +
            ", triggerType=" + triggerType +
            ", uuid=" + uuid +
            ", creationDate=" + creationDate +
            ", lock=" + lock +
            '}';
  }
}
