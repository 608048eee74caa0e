package app.analytics.upload;

/**
 * Executes HTTP Requests
 */
public interface HttpEngine {
    void enqueue(HttpRequest request, ResponseCallback2 callback);

    <T> void enqueue(HttpRequest request, ResponseParser<T> parser, ResponseCallback<T> callback);
}
