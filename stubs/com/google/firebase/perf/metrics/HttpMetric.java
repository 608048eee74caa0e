// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf, not served by
// the Maven registry): the timing of one HTTP request, kept in memory only.
package com.google.firebase.perf.metrics;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpMetric {
    final URL url;
    final String httpMethod;
    final Map<String, String> attributes = new HashMap<>();
    int responseCode;
    long startMillis;
    long stopMillis;

    public HttpMetric(URL url, String httpMethod) {
        this.url = url;
        this.httpMethod = httpMethod;
    }

    public void start() {
        startMillis = System.currentTimeMillis();
    }

    public void setHttpResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Keeps any attribute, whereas Firebase drops invalid ones and any beyond five.
     */
    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void stop() {
        stopMillis = System.currentTimeMillis();
    }
}
