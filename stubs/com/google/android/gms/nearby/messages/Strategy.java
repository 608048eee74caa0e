// Stand-in for Google Play services Nearby Messages (play-services-nearby, not served by the
// Maven registry): the scanning strategy; only the Bluetooth-LE-only one is used.
package com.google.android.gms.nearby.messages;

public class Strategy {
    public static final Strategy BLE_ONLY = new Strategy("BLE_ONLY");

    private final String name;

    private Strategy(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
