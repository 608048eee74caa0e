/*
 * Wraps Firebase Performance traces for a data update, a geofence match run and a one-shot
 * location request, plus per-request HTTP metrics. Each method does nothing unless the constructor
 * enabled tracing, and catches any Exception, so a missing or already stopped trace never reaches
 * the caller. Calls must come in order: a start method creates a trace that the matching record or
 * stop methods then use, and stopTrace and getLocationTraceStopped clear their fields again. HTTP
 * metrics are looked up by request in the synchronized map and removed when finished or failed.
 */
package app.geofence.monitor;

import app.analytics.upload.HttpRequest;
import app.analytics.upload.Response;
import app.push.PushPayload;
import app.util.Optional;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class GeofenceTrace {
    /**
     * Guards every method; while false, each call is a no-op and the null metrics map is never
     * touched.
     */
    public boolean enabled = false;
    // The trace of one data update: request, response and save.
    public Trace trace;
    public Trace syncTrace;
    // The trace of the current match run.
    public Trace activeTrace;
    // The trace of a one-shot location request.
    public Trace pendingTrace;
    public Map<HttpRequest, HttpMetric> metrics;

    /**
     * A true argument turns tracing on, provided the class lookup succeeds. The map exists only in
     * that case.
     */
    public GeofenceTrace(boolean enableTrace) {
        if(enableTrace) {
            // Tracing is only enabled when the performance monitoring classes are present
            try {
                // Loading by name turns an absent library into a caught ClassNotFoundException
                // rather than a failure at first use.
                Class.forName("com.google.firebase.perf.FirebasePerformance");
                // synchronizedMap makes each single put or remove atomic across threads.
                this.metrics = Collections.synchronizedMap(new HashMap());
                this.enabled = true;
            } catch (ClassNotFoundException e) {
                this.enabled = false;
            }
        }

    }

    public void setTrigger(TraceTrigger trigger) {
        try {
            if(this.enabled) {
                // Needs startMatchTrace first; without an active trace the NullPointerException is
                // caught and the attribute is lost. The value is the trigger's label, so
                // MONITORED_GEOFENCE is written as geofence.
                this.activeTrace.putAttribute("trigger", trigger.toString());
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    public void startMatchTrace() {
        try {
            if(this.enabled) {
                // Each call replaces activeTrace, and the previous trace, if any, is not stopped
                // here.
                this.activeTrace = FirebasePerformance.getInstance().newTrace("geofence_match_run_trace");
                this.activeTrace.start();
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    /**
     * Starts the trace of a data update; recordHttpRequestTime, recordStatusCode and recordResponse
     * add to it and stopTrace ends it.
     */
    public void startTrace() {
        try {
            if(this.enabled) {
                // A second startTrace before stopTrace replaces the field and leaves the earlier
                // trace running.
                this.trace = FirebasePerformance.getInstance().newTrace("data_update_trace");
                this.trace.start();
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    public void recordHttpRequestTime(long millis) {
        try {
            if(this.enabled) {
                // Needs startTrace first; otherwise the call fails inside the try and records
                // nothing.
                this.trace.putMetric("http_request_time_ms", millis);
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    public void recordStatusCode(int statusCode) {
        try {
            if(this.enabled) {
                this.trace.putAttribute("status_code", Integer.toString(statusCode));
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    /** Starts the trace of a one-shot location request. */
    public void getLocationTraceStarted() {
        try {
            if(this.enabled) {
                this.pendingTrace = FirebasePerformance.getInstance().newTrace("get_location_trace");
                this.pendingTrace.start();
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    /** Stops the location trace at each delivered batch; a second stop throws and is swallowed. */
    public void getLocationTraceStopped() {
        try {
            if(this.enabled) {
                this.pendingTrace.stop();
                this.pendingTrace = null;
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    public void recordResponse(Optional fetched) {
        try {
            if(this.enabled) {
                if(fetched.isPresent()) {
                    PushPayload payload = (PushPayload)fetched.get();
                    this.trace.putAttribute("geohash_count", Integer.toString(payload.geohashCount()));
                    // quicksync is only written when true, so its absence marks a normal sync.
                    if(payload.isQuickSync()) {
                        this.trace.putAttribute("quicksync", "true");
                    }

                    // Example: three geohashes with 2, 0 and 5 notifications give geohash_count 3
                    // and notification_count 7.
                    int ghSum = 0;

                    for(int j = 0; j < payload.geohashCount(); ++j) {
                        ghSum += payload.getGeohash(j).getNotificationCount();
                    }

                    this.trace.putMetric("notification_count", ghSum);
                } else {
                    // An absent fetch result is marked by this attribute instead of counts.
                    this.trace.putAttribute("empty_response_object", "true");
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }

    }

    public void stopTrace() {
        try {
            if(this.enabled) {
                // Clearing the field after stop makes a repeated stopTrace throw inside the try
                // and do nothing.
                this.trace.stop();
                this.trace = null;
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    public void finishTrace(HttpRequest request, Optional response) {
        try {
            if(this.enabled) {
                // Removing rather than reading means each metric is stopped at most once; a
                // request with no entry is ignored.
                HttpMetric metric = this.metrics.remove(request);
                if(metric != null) {
                    // Without a response the metric stops with no response code.
                    if(response.isPresent()) {
                        int responseCode = ((Response)response.get()).statusCode;
                        metric.setHttpResponseCode(responseCode);
                    }

                    metric.stop();
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }

    }

    public void failTrace(HttpRequest request, int code, Exception e) {
        try {
            if(this.enabled) {
                HttpMetric metric = this.metrics.remove(request);
                if(metric != null) {
                    metric.setHttpResponseCode(code);
                    metric.putAttribute("exception", e.getMessage());
                    metric.stop();
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }

    }

    /**
     * Names what started a match run; setTrigger records the lowercase label that toString
     * returns.
     */
    public enum TraceTrigger {
        SLC("slc"),
        JOB("job"),
        MONITORED_GEOFENCE("geofence"),
        PUSH("push"),
        FORCED("forced"),
        FOREGROUND("foreground");

        public final String label;

        TraceTrigger(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }
}
