// Stand-in for com.huawei.hms.location.LocationResult (Huawei HMS, not served by the Maven registry): only the
// members the project calls; the stand-in carries the locations in an intent extra of its own.
package com.huawei.hms.location;

import android.content.Intent;
import android.location.Location;

import com.huawei.hms.standin.HmsDevice;

import java.util.ArrayList;
import java.util.List;

public class LocationResult {

    private final List<Location> locations;

    /** Stand-in only: built by HmsDevice when it delivers locations. */
    public LocationResult(List<Location> locations) {
        this.locations = new ArrayList<>(locations);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(HmsDevice.EXTRA_LOCATIONS);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        ArrayList<Location> list = intent.getParcelableArrayListExtra(HmsDevice.EXTRA_LOCATIONS);
        return new LocationResult(list);
    }

    public List<Location> getLocations() {
        return locations;
    }
}
