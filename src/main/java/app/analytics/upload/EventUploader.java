/*
 * Implements ApiClient by POSTing events as JSON to two endpoints under baseUrl, with the token as
 * the credential password and an empty username. sendEvents builds a JSONObject by hand and leaves
 * the reply to EventUploadCallback. sendEventsAndLoadNotifications builds an EventPayload, parses
 * the reply into a PushPayload with StreamParser, reports through a SyncCallback, and records
 * timing and status on the GeofenceTrace. When no token is present, neither method sends a
 * request; each reports success at once. toEventRecords turns creation times into ages in seconds,
 * which both request bodies use.
 */
package app.analytics.upload;

import android.os.Handler;
import android.os.Looper;

import app.exception.OptionalMessageException;
import app.geofence.monitor.GeofenceTrace;
import app.logging.core.ApiClient;
import app.plot.model.Coordinates;
import app.plot.model.Event;
import app.plot.model.GeoRegion;
import app.plot.model.PlotContext;
import app.plot.model.TriggerSource;
import app.push.PushPayload;
import app.response.model.EventPayload;
import app.response.model.EventRecord;
import app.response.model.PayloadOptions;
import app.serialization.StreamParser;
import app.system.DeviceIdProvider;
import app.system.UtcClock;
import app.util.Absent;
import app.util.Optional;
import app.util.Present;

import app.util.PlotUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads events to backend via HTTP.
 */
public final class EventUploader implements ApiClient {
    /**
     * Sends each enqueued request and later invokes the callback given with it.
     */
    public final HttpEngine requestQueue;
    public final UtcClock clock;
    public final String baseUrl;
    public final GeofenceTrace performanceTrace;
    public final DeviceIdProvider deviceIdProvider;
    /**
     * Always the empty map set in the constructor, passed to every request.
     */
    public final Map<String, String> headers;

    public EventUploader(
            HttpEngine requestQueue,
            UtcClock clock,
            DeviceIdProvider deviceIdProvider,
            String baseUrl,
            GeofenceTrace performanceTrace) {
        this.requestQueue = requestQueue;
        this.clock = clock;
        this.deviceIdProvider = deviceIdProvider;
        this.baseUrl = baseUrl;
        this.performanceTrace = performanceTrace;
        this.headers = Collections.emptyMap();
    }

    @Override
    public void sendEvents(
            Set<Event> events,
            Optional<String> advertisingId,
            Optional<Boolean> advertisingOptOut,
            Map<String, String> segmentationProperties,
            final ApiClient.SendCallback callback,
            final Optional<String> token,
            final Optional<PlotContext> tag) {

        // With no token, nothing is sent and the events are reported as sent successfully.
        if (token.isAbsent()) {
            callback.onSendSuccess(events, tag);
            return;
        }

        try {
            // A malformed baseUrl raises URISyntaxException, which the outer catch reports through
            // onSendFailure.
            URI uri = new URI(baseUrl + "/storeEvents");
            List<EventRecord> eventRecords = toEventRecords(events);
            String deviceId = deviceIdProvider.getDeviceId();
            JSONObject newValue = new JSONObject();
            try {
                newValue.put("deviceId", deviceId);
                newValue.put("events", PlotUtil.toJson(eventRecords));
                if (!advertisingId.isAbsent()) {
                    newValue.put("advertisingId", advertisingId.get());
                }
                if (!advertisingOptOut.isAbsent()) {
                    newValue.put("advertisingOptOut", advertisingOptOut.get());
                }

                if (!segmentationProperties.isEmpty()) {
                    newValue.put("segmentationProperties",
                            PlotUtil.toJson(segmentationProperties));
                }
            } catch (JSONException exception) {
                // Rethrown unchecked; the URISyntaxException catch does not handle it, so it
                // reaches the caller of sendEvents.
                throw new app.exception.WrappedException(exception);
            }
            // The advertising fields are added only when present, and segmentationProperties only
            // when non-empty.
            String requestBody = newValue.toString();
            HttpRequest request = new HttpRequest(uri, HttpRequest.HttpMethod.POST, new Present<>(new HttpRequest.Credentials("", token.get())),
                    this.headers, new Present<>(requestBody));
            // The outcome arrives later through EventUploadCallback, not from this method.
            this.requestQueue.enqueue(request, new EventUploadCallback(callback, events, tag));

        } catch (URISyntaxException exception) {
            callback.onSendFailure(events, exception, tag);
        }
    }

    @Override
    public void sendEventsAndLoadNotifications(
            Set<Event> events,
            Coordinates location,
            float accuracy,
            Optional<Long> notificationVersion,
            Optional<String> advertisingId,
            Optional<Boolean> advertisingOptOut,
            Map<String, String> segmentationProperties,
            final ApiClient.SyncCallback callback,
            final Optional<String> token,
            boolean includeBeacons,
            TriggerSource trigger,
            int batteryPercent,
            boolean charging,
            String networkType,
            boolean metered,
            boolean roaming,
            Collection<GeoRegion> geohashes,
            final Optional<PlotContext> tag) {

        // With no token, no trace is started and the caller gets a data update with an absent push
        // payload.
        if (token.isAbsent()) {
            Optional<PushPayload> pushPayload = Absent.INSTANCE;
            callback.handleDataUpdate(events, location, pushPayload, token, tag);
            return;
        }

        try {
            // A failure to start the trace is ignored, so it never blocks the upload.
            this.performanceTrace.startTrace();
        } catch (Exception ignored) {
        }

        try {
            // Captured before the body is built, so the recorded request time also covers building
            // the payload.
            final long startTime = System.currentTimeMillis();

            String requestUrl = baseUrl + "/storeEventsAndLoadNotifications";
            URI uri = new URI(requestUrl);
            List<EventRecord> eventRecords = toEventRecords(events);
            final List<String> beaconTags;

            if (includeBeacons) {
                // Copied so that adding "beacon" leaves the shared RESPONSE_KEYS list unchanged.
                beaconTags = new ArrayList<String>(EventPayload.RESPONSE_KEYS);
                beaconTags.add("beacon");
            } else {
                beaconTags = EventPayload.RESPONSE_KEYS;
            }

            // The first option is the inverse of metered, which is the flag the payload expects.
            PayloadOptions options =
                    new PayloadOptions(
                            !metered,
                            networkType,
                            charging,
                            trigger.value,
                            batteryPercent,
                            roaming);


            String deviceId = deviceIdProvider.getDeviceId();

            EventPayload payload = new EventPayload(
                    deviceId,
                    eventRecords,
                    location,
                    accuracy,
                    notificationVersion,
                    advertisingId,
                    advertisingOptOut,
                    segmentationProperties,
                    beaconTags, options, geohashes);
            // The whole payload is serialized to a JSON string by PlotUtil.requestBody.
            String requestBody = PlotUtil.requestBody(payload);

            HttpRequest request = new HttpRequest(uri, HttpRequest.HttpMethod.POST, new Present<>(new HttpRequest.Credentials("", token.get())),
                    this.headers, new Present<>(requestBody));

            ResponseCallback<PushPayload> responseCallback = new ResponseCallback<PushPayload>() {
                @Override
                public void onSuccess(Response<PushPayload> response) {
                    // The elapsed time and status code are recorded for every response, including
                    // non-2xx responses.
                    performanceTrace.recordHttpRequestTime(System.currentTimeMillis() - startTime);
                    int responseCode = response.statusCode;
                    performanceTrace.recordStatusCode(responseCode);
                    // Only 2xx codes are success. For example, a 404 becomes an
                    // OptionalMessageException with code "404" and no message.
                    if (200 <= responseCode && responseCode < 300) {
                        try {
                            Optional<PushPayload> pushPayload = new Present<>(response.body);
                            performanceTrace.recordResponse(pushPayload);
                            callback.handleDataUpdate(events, location, pushPayload, token, tag);
                        } catch (Exception exception) {
                            callback.handleSyncFailure(events, exception, tag);
                        }
                    } else {
                        Optional<String> noMessage = Absent.INSTANCE;

                        OptionalMessageException exception =
                                new OptionalMessageException(OptionalMessageException.formatDetail(noMessage,
                                        new Present<>(Integer.toString(response.statusCode))));
                        callback.handleSyncFailure(events, exception, tag);
                    }
                }

                @Override
                public void onFailure(Optional<Response<PushPayload>> maybeErrorResponse,
                                      Optional<Exception> maybeException) {
                    performanceTrace.recordHttpRequestTime(System.currentTimeMillis() - startTime);
                    // Any error response is ignored here; only the exception is passed on.
                    callback.handleSyncFailure(events, maybeException.get(), tag);
                }
            };

            // Parses the response stream into a PushPayload before onSuccess runs.
            ResponseParser<PushPayload> responseParser = StreamParser.INSTANCE;

            this.requestQueue.enqueue(request, responseParser, responseCallback);
        } catch (URISyntaxException exception) {
            callback.handleSyncFailure(events, exception, tag);
            // The trace is stopped here only on this path; on the others the callback stops it
            // when the round ends.
            this.performanceTrace.stopTrace();
        }
    }

    /**
     * Computes each event's age in whole seconds, with the remainder truncated. For example, an
     * event created 2500 ms before now gives a diff of 2500 and an age of 2. A timestamp later
     * than the clock gives a negative age. The records follow the set's iteration order.
     */
    public final List<EventRecord> toEventRecords(Set<Event> events) {
        List<EventRecord> results = new ArrayList<>(events.size());
        // One clock reading is shared by the whole batch, so all ages are measured from the same
        // instant.
        Date now = this.clock.utcNow().getTime();
        long nowMillis = now.getTime();
        for (Event event : events) {
            long millis = event.createdAt.getTime();
            long diff = nowMillis - millis;
            int seconds = (int) (diff / 1000L);
            results.add(new EventRecord(event.id, event.type, seconds, event.properties));
        }
        return results;
    }

}
