package app.analytics.upload;

import java.util.List;
import java.util.Map;

/**
 * Represents an HTTP response, including its headers and status code.
 */
public class Response<T> {

    public final int statusCode;
    public final T body;
    public final Map<String,List<String>> headers;

    public Response(int statusCode, T body, Map<String,List<String>> headers) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
    }
}
