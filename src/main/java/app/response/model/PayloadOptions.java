package app.response.model;

/**
 * Immutable option set. cooldownSeconds is stored as given, with no range check and no unit
 * conversion.
 */
public final class PayloadOptions {

    public final boolean resendable;
    public final String landingPage;
    public final boolean external;
    public final String country;
    public final int cooldownSeconds;
    public final boolean applink;

    public PayloadOptions(boolean resendable, String landingPage, boolean external, String country, int cooldownSeconds, boolean applink) {
        this.resendable = resendable;
        this.landingPage = landingPage;
        this.external = external;
        this.country = country;
        this.cooldownSeconds = cooldownSeconds;
        this.applink = applink;
    }
}
