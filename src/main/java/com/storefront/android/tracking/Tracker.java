package com.storefront.android.tracking;

/** One of the host app's tracking services, known by its name. */
public class Tracker {

    /**
     * Trackers are told apart by this name.
     */
    public String name;
}
