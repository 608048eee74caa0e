package app.geofence.monitor;

import app.analytics.upload.HttpRequest;
import app.analytics.upload.Response;
import app.push.PushPayload;
import app.util.Optional;

import com.google.firebase.perf.metrics.Trace;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps performance traces. Every call is a no-op unless tracing was enabled in the constructor,
 * and failures are swallowed so tracing never breaks the caller.
 */
public final class GeofenceTrace {
    public boolean enabled = false;
    public Trace responseTrace;
    public Trace syncTrace;
    public Trace matchTrace;
    public Trace pendingTrace;
    public Map<HttpRequest, c.f.d.q.c.a_2> traceMap;

    /**
     * Despite its name, a true argument turns tracing on, provided the class lookup succeeds. The
     * map exists only in that case.
     */
    public GeofenceTrace(boolean disableTrace) {
        if(disableTrace) {
            // Tracing is only enabled when the performance monitoring classes are present
            try {
                Class.forName("c.f.d.q.a");
                this.traceMap = Collections.synchronizedMap(new HashMap());
                this.enabled = true;
            } catch (ClassNotFoundException e) {
                this.enabled = false;
            }
        }

    }

    /**
     * Needs startMatchTrace to have run first. Otherwise the null trace throws, and the exception
     * is ignored.
     */
    public void setTrigger(TraceTrigger trigger) {
        try {
            if(this.enabled) {
                this.matchTrace.putAttribute("trigger", trigger.toString());
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    public void startMatchTrace() {
        try {
            if(this.enabled) {
                this.matchTrace = c.f.d.q.a_2.b().a("geofence_match_run_trace");
                this.matchTrace.start();
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    public void recordResponse(Optional fetched) {
        try {
            if(this.enabled) {
                if(fetched.isPresent()) {
                    PushPayload e = (PushPayload)fetched.get();
                    this.responseTrace.putAttribute("geohash_count", Integer.toString(e.getGeohashCount()));
                    if(e.isQuickSync()) {
                        this.responseTrace.putAttribute("quicksync", "true");
                    }

                    // Adds up the notification counts across all geohashes. For example, counts of
                    // 2, 0 and 3 give the metric 5.
                    int ghSum = 0;

                    int totalNotifications;
                    for(int j = 0; j < e.getGeohashCount(); ++j) {
                        totalNotifications = e.getGeohash(j).getNotificationCount();
                        ghSum += totalNotifications;
                    }

                    this.responseTrace.putMetric("notification_count", (long)ghSum);
                } else {
                    this.responseTrace.putAttribute("empty_response_object", "true");
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }

    }

    /**
     * Clears the trace after stopping it, so a second stop throws and is swallowed.
     */
    public void stopTrace() {
        try {
            if(this.enabled) {
                this.responseTrace.stop();
                this.responseTrace = null;
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    public void finishTrace(HttpRequest request, Optional response) {
        try {
            if(this.enabled) {
                // Removing the entry means each request's trace is finished at most once. Later
                // calls for it find nothing.
                c.f.d.q.c.a_2 e = this.traceMap.remove(request);
                if(e != null) {
                    if(response.isPresent()) {
                        int responseCode = ((Response)response.get()).statusCode;
                        e.a.a(responseCode);
                    }

                    e.a();
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }

    }

    public void failTrace(HttpRequest request, int code, Exception e) {
        try {
            if(this.enabled) {
                c.f.d.q.c.a_2 m = this.traceMap.remove(request);
                if(m != null) {
                    m.a.a(code);
                    m.a("exception", e.getMessage());
                    m.a();
                }
            }
        } catch (Exception ex) {
            ex.getMessage();
        }

    }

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
