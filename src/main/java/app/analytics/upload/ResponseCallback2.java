package app.analytics.upload;

/**
 * Callback for responses whose body is read as a plain string.
 */
public interface ResponseCallback2 extends ResponseCallback<String> {
}
