/*
 * Declares an empty interface with no methods or constants.
 */
package app.matching;

public interface BeaconMonitor {
}
