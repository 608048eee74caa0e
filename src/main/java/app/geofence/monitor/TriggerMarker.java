/*
 * Declares an empty marker interface with no methods.
 */
package app.geofence.monitor;

public interface TriggerMarker {
}
