/*
 * Sends HTTP requests over HttpURLConnection and wraps each outcome in a Result. execute runs
 * synchronously: when tracing is on it starts a Firebase Performance metric in the shared
 * GeofenceTrace. It then sets timeouts, default and request headers, Basic credentials and a JSON
 * body. A 2xx body goes through the caller's parser; any other status becomes an
 * OptionalMessageException built from error headers and body. The enqueue methods wrap the same
 * call in ListenerTask or RequestTask and post it to the main looper inside an AsyncTaskTimeout.
 */
package app.analytics.upload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import app.exception.OptionalMessageException;
import app.geofence.monitor.GeofenceTrace;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public final class HttpClient implements HttpEngine {

    public final Context context;
    public final int readTimeout;
    public final int connectTimeout;
    public final String sdkVersion;
    public final String clientName;
    /**
     * Shared trace state: execute stores a metric here per request, and every return path reports
     * back through finishTrace or failTrace.
     */
    public final GeofenceTrace cache;

    public HttpClient(Context context, int readTimeout, int connectTimeout, String sdkVersion, String clientName, GeofenceTrace cache) {
        this.context = context;
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
        this.sdkVersion = sdkVersion;
        this.clientName = clientName;
        this.cache = cache;
    }

    /**
     * Builds User-Agent header value.
     */
    public final String buildUserAgent() {
        // Only letters, digits and dots survive in the SDK version, so clientName "sdk" with
        // sdkVersion "3.0.1-b" gives "sdk/3.0.1b".
        String clientVersion = this.clientName + "/" + this.sdkVersion.replaceAll("[^A-Za-z0-9.]", "");
        String androidVersion = "AcmeAndroid/" + Build.VERSION.SDK_INT;

        String appName = null;
        String appVersionName = null;
        // If the package lookup throws, the version code stays "-1" and any name still null prints
        // as "unknown" below.
        String appVersionCode = "-1";

        try {
            appName = this.context.getPackageName();
            PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(appName, 0);
            appVersionName = pInfo.versionName;
            appVersionCode = Integer.toString(pInfo.versionCode);

        } catch (Exception ignored) {
        }

        String appAndDevice = "(" + (appName == null ? "unknown" : appName) +
                "; " + (appVersionName == null ? "unknown" : appVersionName.replaceAll("[^A-Za-z0-9\\-.]", "")) +
                "; " + appVersionCode + ")";

        return clientVersion + " " + androidVersion + " " + appAndDevice;
    }

    /**
     * Executes a given HTTP request using a specific parser.
     * @param request   The {@link HttpRequest} to be executed
     * @param parser    The {@link ResponseParser<T>} used to convert the response to {@link Response<T>}
     * @return          A {@link Result<T>}
     */
    public final <T> Result<T> execute(HttpRequest request, ResponseParser<T> parser) {
        // Start a trace metric for the request when tracing is enabled
        try {
            // Any exception while starting the metric is swallowed, so tracing problems never stop
            // the request itself.
            if (this.cache.enabled) {
                HttpMetric metric = FirebasePerformance.getInstance().newHttpMetric(request.uri.toURL(), request.method.name());
                metric.start();
                // The metric is keyed by the request object, so the later finishTrace or failTrace
                // calls must pass this same request.
                this.cache.metrics.put(request, metric);
            }
        } catch (Exception ignored) {
        }

        HttpURLConnection conn;
        try {
            URL url = request.uri.toURL();
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            // This return comes before the try below, so there is no connection to disconnect
            // here.
            this.cache.finishTrace(request, Absent.INSTANCE);
            return new Result<T>(false, Absent.INSTANCE, new Present<Exception>(e));
        }

        try {
            // Method
            conn.setRequestMethod(request.method.toString());

            // Timeouts
            conn.setReadTimeout(this.readTimeout * 1000);
            // Both timeouts are configured in seconds and converted to milliseconds, e.g. 30
            // becomes 30000.
            conn.setConnectTimeout(this.connectTimeout * 1000);

            // Headers
            conn.setRequestProperty("user-agent", buildUserAgent());
            conn.setRequestProperty("x-plot-version", this.sdkVersion);

            try {
                // Ask the server to close the connection after the response
                conn.setRequestProperty("connection", "close");
            } catch (Exception e) {
                // ignored
            }

            // Caller headers are applied after the defaults, so an entry under the same key
            // replaces a default; Authorization and Content-type set below win over caller entries
            // under those exact keys.
            for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                conn.setRequestProperty(entry.getKey() , entry.getValue());
            }

            // Basic authentication
            if (!request.credentials.isAbsent()) {
                HttpRequest.Credentials credentials = request.credentials.get();
                // Credentials are joined as "username:password", encoded as UTF-8, and
                // Base64-encoded with NO_WRAP so no line break ends up in the header value.
                String header = "Basic " +
                        Base64.encodeToString((credentials.username + ":" + credentials.password).getBytes("UTF-8"), Base64.NO_WRAP);

                conn.setRequestProperty("Authorization", header);
            }

            // Payload
            if (!request.body.isAbsent()) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-type", "application/json");
                byte[] body = request.body.get().getBytes("UTF-8");
                // The fixed length counts UTF-8 bytes, not characters, so "é" adds 2. It must be
                // set before getOutputStream is opened.
                conn.setFixedLengthStreamingMode(body.length);
                conn.getOutputStream().write(body);
            }

            // Connect
            int statusCode = conn.getResponseCode();
            Map<String,List<String>> headers = conn.getHeaderFields();

            // Only 200 to 299 is treated as success and parsed; every other status takes the error
            // branch.
            if (statusCode >= 200 && statusCode < 300) {
                InputStream is = conn.getInputStream();
                T body = parser.parse(is);
                Response<T> response = new Response<>(statusCode, body, headers);
                this.cache.finishTrace(request, new Present<>(response));
                return new Result<T>(true, new Present<Response<T>>(response), Absent.INSTANCE);
            } else {
                InputStream is = conn.getErrorStream();
                // The message uses the code-and-message form only when both server headers are
                // present; otherwise it falls back to the numeric status.
                String errCode = conn.getHeaderField("X-Plot-ErrorCode");
                String errMsg = conn.getHeaderField("X-Plot-ErrorMessage");

                String primaryMessage;
                if (errCode != null && errMsg != null) {
                    primaryMessage = "Acme error: " + errCode + " - " + errMsg;
                } else {
                    primaryMessage = "HTTP code: " + conn.getResponseCode();
                }

                String body;
                String content = StringParser.INSTANCE.parse(is);
                // Only the first 1024 characters of the error body are kept, so a 3000-character
                // error page is cut to 1024.
                if (content.length() > 1024) {
                    body = content.substring(0, 1024);
                } else {
                    body = content;
                }

                OptionalMessageException error = new OptionalMessageException(primaryMessage + "\n" + body);

                // This is the only path that reports the HTTP status to the trace, through
                // failTrace rather than finishTrace.
                this.cache.failTrace(request, statusCode, error);
                return new Result<T>(false, Absent.INSTANCE, new Present<Exception>(error));
            }
        } catch (Exception e) {
            // Exceptions from the parser, stream I/O or header handling end here, and the trace is
            // closed without a response.
            this.cache.finishTrace(request, Absent.INSTANCE);
            return new Result<T>(false, Absent.INSTANCE, new Present<Exception>(e));
        } finally {
            // Runs after every return inside the try, including the success and error branches.
            conn.disconnect();
        }
    }

    @Override
    public void enqueue(HttpRequest request, StringResponseCallback callback) {
        // The body is read with ListenerTask's string parser; the result reaches the callback on
        // the main thread.
        post(new ListenerTask(this, request, callback));
    }

    @Override
    public <T> void enqueue(HttpRequest request, ResponseParser<T> parser, ResponseCallback<T> callback) {
        // RequestTask applies the caller's parser and hands the resulting Response to the
        // callback.
        post(new RequestTask(this, request, parser, callback));
    }

    /**
     * AsyncTasks are started from the main thread, so their callbacks run there too.
     */
    private void post(android.os.AsyncTask task) {
        Looper mainLooper = Looper.getMainLooper();
        Handler handler = new Handler(mainLooper);
        // The task is not started here; AsyncTaskTimeout.run does that later on the main looper's
        // thread.
        handler.post(new AsyncTaskTimeout(task, handler, mainLooper));
    }

    public static class Result<T> {
        public final boolean success;
        public final Optional<Response<T>> value;
        public final Optional<Exception> error;

        public Result(boolean success, Optional<Response<T>> value, Optional<Exception> error) {
            // A failed Result must carry an exception. A successful one is not checked for a
            // value, though execute always supplies one on success.
            if (!success && error.isAbsent()) throw new IllegalArgumentException("Exception must be set on failure");
            this.success = success;
            this.value = value;
            this.error = error;
        }
    }

}
