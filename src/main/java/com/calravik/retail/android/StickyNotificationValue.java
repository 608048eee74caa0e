/*
 * Names the two sticky-notification modes; each holds its own name as its string value.
 */
package com.calravik.retail.android;

public enum StickyNotificationValue {
    WAITING_FOR_NETWORK("WAITING_FOR_NETWORK"),
    NEVER("NEVER");
    public String value;

    StickyNotificationValue(String value) {
        this.value = value;
    }

    public static StickyNotificationValue buildStickyNotification(String value) {

        // Case-insensitive: "never" gives NEVER, and every other string gives WAITING_FOR_NETWORK.
        if (value.equalsIgnoreCase(NEVER.getValue())) {
            return NEVER;
        }
        return WAITING_FOR_NETWORK;
    }

    public String getValue() {
        return value;
    }

}
