package app.response.model;

/**
 * Immutable option set. batteryPercent is stored as given, with no range check and no unit
 * conversion.
 */
public final class PayloadOptions {

    public final boolean unmetered;
    public final String networkType;
    public final boolean charging;
    public final String trigger;
    public final int batteryPercent;
    public final boolean roaming;

    public PayloadOptions(boolean unmetered, String networkType, boolean charging, String trigger, int batteryPercent, boolean roaming) {
        this.unmetered = unmetered;
        this.networkType = networkType;
        this.charging = charging;
        this.trigger = trigger;
        this.batteryPercent = batteryPercent;
        this.roaming = roaming;
    }
}
