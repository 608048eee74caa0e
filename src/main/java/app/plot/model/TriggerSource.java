/*
 * Names the sources that can start a context, each holding a short lowercase string in value.
 */
package app.plot.model;

public enum TriggerSource {
  TRIGGER_SLC("slc"),
  TRIGGER_GEOFENCE("geofence"),
  TRIGGER_BEACON("beacon"),
  TRIGGER_FOREGROUND("foreground"),
  TRIGGER_JOB("job"),
  TRIGGER_ACTION("action"),
  TRIGGER_PUSH("push"),
  TRIGGER_INIT("init"),
  TRIGGER_TRANSITION("transition"),
  TRIGGER_EXTERNAL_REGION("external");

  public final String value;

  TriggerSource(String value) {
    this.value = value;
  }
}
