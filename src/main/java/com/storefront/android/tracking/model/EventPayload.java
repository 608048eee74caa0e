package com.storefront.android.tracking.model;

import java.util.Map;

/** A tracking event as the host app's web content sends it, one value per key. */
public class EventPayload {

    private final Map<String, Object> values;

    public EventPayload(Map<String, Object> values) {
        // Keeps the caller's map, not a copy, so later changes to that map show up here.
        this.values = values;
    }
}
