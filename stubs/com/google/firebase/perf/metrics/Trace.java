// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf, not served by
// the Maven registry): a named trace with attributes and counters, kept in memory only.
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    final String name;
    final Map<String, String> attributes = new HashMap<>();
    final Map<String, Long> metrics = new HashMap<>();
    long startMillis;
    long stopMillis;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startMillis = System.currentTimeMillis();
    }

    public void stop() {
        stopMillis = System.currentTimeMillis();
    }

    /**
     * Keeps any attribute, whereas Firebase drops invalid ones and any beyond five.
     */
    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void putMetric(String metricName, long value) {
        metrics.put(metricName, value);
    }
}
