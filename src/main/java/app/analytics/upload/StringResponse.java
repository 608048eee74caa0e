/*
 * A Response with a String body that passes the status code, body and headers straight to
 * Response.
 */
package app.analytics.upload;

import java.util.List;
import java.util.Map;

public final class StringResponse extends Response<String> {

    public StringResponse(int statusCode, String body, Map<String, List<String>> headers) {
        super(statusCode, body, headers);
    }
}
