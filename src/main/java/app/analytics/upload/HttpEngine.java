package app.analytics.upload;

/**
 * Executes HTTP Requests
 */
public interface HttpEngine {
}
