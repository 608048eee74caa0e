package app.plot.model;

/**
 * Log lines buffered for one trigger run; written as a debuglog_entry event when the run's context
 * is removed. Appends and reads synchronize on lock.
 */
public final class ContextPayload {
  public final Object lock = new Object();
  /**
   * StringBuilder is not thread-safe, so every writer must hold lock.
   */
  public final StringBuilder contents = new StringBuilder();
  public boolean enabled;

  public boolean isEnabled() {
    return enabled;
  }

  @Override public String toString() {
    // Reads take the same lock as appends, so a partly written line is never returned.
    synchronized (lock) {
      return contents.toString();
    }
  }
}
