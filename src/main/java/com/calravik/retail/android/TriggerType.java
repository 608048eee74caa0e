package com.calravik.retail.android;

/**
 * Whether an external region is entered or left.
 */
public enum TriggerType {
    /**
     * Reordering these constants changes the value each one returns from ordinal().
     */
    ENTER,
    EXIT
}
