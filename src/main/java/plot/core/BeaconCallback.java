package plot.core;

/**
 * A handle that keeps the SDK's work alive: every begin is paired with an end, under any name.
 */
public interface BeaconCallback {
    /**
     * Each begin must be matched by a later end, or the work stays held open.
     */
    void begin(String name);

    void end(String name);
}
