/*
 * Declares a memberless type; log export casts it to AppInfoProvider for device details.
 */
package app.logging.core;

public interface DeviceInfo {}
