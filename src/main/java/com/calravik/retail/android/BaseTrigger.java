package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import app.plot.model.Region;

import java.util.HashMap;
import java.util.Map;

/**
 * What the nearest-trigger list holds: a notification or a geotrigger, both telling the kind of
 * region ("beacon", "geofence" or "external") they come from.
 */
public abstract class BaseTrigger implements Parcelable {

    public abstract String getRegionType();

    @Override
    public int describeContents() {
        return 0;
    }

    /** "exit" for regions that trigger on leaving, "dwell" when a dwell time is set, else "enter". */
    static String triggerOf(Region region) {
        // Exit takes precedence over dwell: a region with exitTrigger set and a positive dwellTime
        // reports "exit".
        if (region.exitTrigger) {
            return "exit";
        }
        return region.dwellTime > 0 ? "dwell" : "enter";
    }

    /** The handler a region's notification uses when it is opened. */
    static String handlerTypeOf(Region region) {
        if (region.landingPage) {
            return "landingPage";
        }
        if (region.appLink) {
            return "appLink";
        }
        if (region.contextualPage) {
            return "contextualPage";
        }
        return "default";
    }

    /**
     * A null map is written as size -1 so that readMap returns null rather than an empty map.
     * Otherwise the size is followed by key/value string pairs.
     */
    static void writeMap(Parcel out, Map<String, String> map) {
        if (map == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue());
        }
    }

    static Map<String, String> readMap(Parcel in) {
        // A negative size means a null map was written.
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        // Entries come back in HashMap order, not the writer's iteration order.
        Map<String, String> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            map.put(in.readString(), in.readString());
        }
        return map;
    }
}
