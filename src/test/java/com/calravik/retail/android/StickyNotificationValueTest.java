package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StickyNotificationValueTest {

    @Test
    public void mapsTextToTheEnumIgnoringCase() {
        assertEquals(StickyNotificationValue.NEVER, StickyNotificationValue.buildStickyNotification("never"));
        assertEquals(StickyNotificationValue.WAITING_FOR_NETWORK,
                StickyNotificationValue.buildStickyNotification("WAITING_FOR_NETWORK"));
        // Any unrecognised text falls back to WAITING_FOR_NETWORK.
        assertEquals(StickyNotificationValue.WAITING_FOR_NETWORK, StickyNotificationValue.buildStickyNotification("other"));
    }

    @Test(expected = NullPointerException.class)
    public void nullThrows() {
        // Null is not treated as unrecognised text: it throws.
        StickyNotificationValue.buildStickyNotification(null);
    }
}
