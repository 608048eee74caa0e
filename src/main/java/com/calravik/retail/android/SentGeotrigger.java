package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * A geotrigger the SDK has handed to the app, as stored in the sent-geotrigger table. dateOpened is
 * -1 while it has not been handled.
 */
public class SentGeotrigger implements Parcelable {

    /**
     * Reads must follow writeToParcel exactly: five strings, two doubles, an int, two strings, a
     * map, an int, two longs, a map.
     */
    public static final Parcelable.Creator<SentGeotrigger> CREATOR = new Parcelable.Creator<SentGeotrigger>() {
        @Override
        public SentGeotrigger createFromParcel(Parcel in) {
            return new SentGeotrigger(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readDouble(), in.readDouble(), in.readInt(), in.readString(), in.readString(), BaseTrigger.readMap(in),
                    in.readInt(), in.readLong(), in.readLong(), BaseTrigger.readMap(in));
        }

        @Override
        public SentGeotrigger[] newArray(int size) {
            return new SentGeotrigger[size];
        }
    };

    public final String campaignId;
    public final String regionId;
    public final String matchId;
    public final String name;
    public final String data;
    public final double geofenceLatitude;
    public final double geofenceLongitude;
    public final int matchRange;
    public final String regionType;
    public final String trigger;
    public final Map<String, String> triggerProperties;
    public final int dwellingMinutes;
    public final long dateSent;
    public final long dateHandled;
    public final Map<String, String> matchPayload;

    public SentGeotrigger(String campaignId, String regionId, String matchId, String name, String data,
                          double geofenceLatitude, double geofenceLongitude, int matchRange, String regionType, String trigger,
                          Map<String, String> triggerProperties, int dwellingMinutes, long dateSent, long dateHandled,
                          Map<String, String> matchPayload) {
        this.campaignId = campaignId;
        this.regionId = regionId;
        this.matchId = matchId;
        this.name = name;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.matchRange = matchRange;
        this.regionType = regionType;
        this.trigger = trigger;
        this.triggerProperties = triggerProperties;
        this.dwellingMinutes = dwellingMinutes;
        this.dateSent = dateSent;
        this.dateHandled = dateHandled;
        this.matchPayload = matchPayload;
    }

    /**
     * 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(campaignId);
        out.writeString(regionId);
        out.writeString(matchId);
        out.writeString(name);
        out.writeString(data);
        out.writeDouble(geofenceLatitude);
        out.writeDouble(geofenceLongitude);
        out.writeInt(matchRange);
        out.writeString(regionType);
        out.writeString(trigger);
        BaseTrigger.writeMap(out, triggerProperties);
        out.writeInt(dwellingMinutes);
        out.writeLong(dateSent);
        out.writeLong(dateHandled);
        BaseTrigger.writeMap(out, matchPayload);
    }

    @Override
    public String toString() {
        // Only the ids, name and dates go into the text; payloads and coordinates are left out.
        return "SentGeotrigger{regionId=" + regionId + ", matchId=" + matchId + ", name=" + name + ", dateSent=" + dateSent
                + ", dateHandled=" + dateHandled + "}";
    }
}
