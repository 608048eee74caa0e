/*
 * Holds everything the engine needs to send one request: URI, method, headers, an optional body
 * and optional credentials. equals and hashCode cover all five fields, so two requests built from
 * equal parts are equal and hash alike.
 */
package app.analytics.upload;

import java.net.URI;
import java.util.Map;

import app.util.Optional;

public final class HttpRequest {

    /** The target URI. */
    public final URI uri;

    /** HTTP method (GET, POST, PUT, etc.). */
    public final HttpMethod method;

    /** HTTP headers. */
    public final Map<String, String> headers;

    /** Optional HTTP body. */
    public final Optional<String> body;

    /** Credentials. */
    public final Optional<Credentials> credentials;

    public HttpRequest(
            URI uri,
            HttpMethod method,
            Optional<Credentials> credentials,
            Map<String, String> headers,
            Optional<String> body) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.credentials = credentials;
    }

    /** HTTP methods. */
    public enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * Username and password pair for a request; it is compared by both values.
     */
    public static class Credentials {
        public final String username, password;

        public Credentials(String username, String password) {
            // Only the password is checked for null; a null password fails construction
            // immediately.
            if (password == null) {
                throw new NullPointerException("password");
            }
            this.username = username;
            this.password = password;
        }

        @Override public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (other == null || getClass() != other.getClass()) {
                return false;
            }

            Credentials that = (Credentials) other;
            // Both fields are compared by value, matching the two fields combined in hashCode.
            if (!password.equals(that.password)) return false;
            if (!username.equals(that.username)) return false;
            return true;
        }

        @Override public int hashCode() {
            int result = username.hashCode();
            // Uses the usual multiply-by-31 combination, so equal credentials give equal hashes.
            result = 31 * result + password.hashCode();
            return result;
        }
    }

    @Override public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        HttpRequest that = (HttpRequest) other;

        // Each reference field is compared in a null-tolerant way; the enum method is compared by
        // identity.
        if (body != null ? !body.equals(that.body) : that.body != null) return false;
        if (credentials != null ? !credentials.equals(that.credentials) : that.credentials != null) return false;
        if (headers != null ? !headers.equals(that.headers) : that.headers != null) return false;
        if (method != that.method) return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
        return true;
    }

    @Override public int hashCode() {
        // A null field contributes 0. The same five fields as in equals keep the two methods
        // consistent.
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (method != null ? method.hashCode() : 0);
        result = 31 * result + (headers != null ? headers.hashCode() : 0);
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (credentials != null ? credentials.hashCode() : 0);
        return result;
    }
}
