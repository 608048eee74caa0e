/*
 * Three location modes. Each pairs a value string with a separate label string; for example,
 * ALWAYS has value "always" and label "enabled".
 */
package plot.location;

public enum LocationMode {
    DISABLED("off", "disabled"),

    WHEN_IN_USE("whenInUse", "whenInUse"),

    ALWAYS("always", "enabled");

    public final String value;
    public final String label;

    LocationMode(String value, String label) {
        this.value = value;
        this.label = label;
    }
}
