package com.storefront.android.tracking;

/** An event the host app hands to its trackers. */
public class TrackingEvent {
}
