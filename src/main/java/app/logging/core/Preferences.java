/*
 * Declares a memberless type; log export casts it to SettingsStore to read settings.
 */
package app.logging.core;

public interface Preferences {}
