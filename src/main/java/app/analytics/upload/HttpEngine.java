/*
 * Queues HTTP requests for asynchronous execution, reporting to a string or parsed-response
 * callback.
 */
package app.analytics.upload;

/**
 * Executes HTTP Requests
 */
public interface HttpEngine {
    void enqueue(HttpRequest request, StringResponseCallback callback);

    <T> void enqueue(HttpRequest request, ResponseParser<T> parser, ResponseCallback<T> callback);
}
