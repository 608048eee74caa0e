/*
 * Holds no state; DeviceIdProvider keeps an instance of it.
 */
package app.system;

public final class Options {
    public Options() {
    }
}
