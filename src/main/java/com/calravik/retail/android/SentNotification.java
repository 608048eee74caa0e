package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * A notification the SDK has shown, as stored in the sent-notification table. dateOpened is -1
 * while it has not been opened.
 */
public class SentNotification implements Parcelable {

    /**
     * Reads must follow writeToParcel exactly: five strings, two doubles, an int, three strings,
     * an int, a map, two longs, a map.
     */
    public static final Parcelable.Creator<SentNotification> CREATOR = new Parcelable.Creator<SentNotification>() {
        @Override
        public SentNotification createFromParcel(Parcel in) {
            return new SentNotification(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readDouble(), in.readDouble(), in.readInt(), in.readString(), in.readString(), in.readString(),
                    in.readInt(), BaseTrigger.readMap(in), in.readLong(), in.readLong(), BaseTrigger.readMap(in));
        }

        @Override
        public SentNotification[] newArray(int size) {
            return new SentNotification[size];
        }
    };

    public final String campaignId;
    public final String regionId;
    public final String matchId;
    public final String message;
    public final String data;
    public final double geofenceLatitude;
    public final double geofenceLongitude;
    public final int matchRange;
    public final String handlerType;
    public final String regionType;
    public final String trigger;
    public final int dwellingMinutes;
    public final Map<String, String> triggerProperties;
    public final long dateSent;
    public final long dateOpened;
    public final Map<String, String> matchPayload;

    public SentNotification(String campaignId, String regionId, String matchId, String message, String data,
                            double geofenceLatitude, double geofenceLongitude, int matchRange, String handlerType,
                            String regionType, String trigger, int dwellingMinutes, Map<String, String> triggerProperties,
                            long dateSent, long dateOpened, Map<String, String> matchPayload) {
        this.campaignId = campaignId;
        this.regionId = regionId;
        this.matchId = matchId;
        this.message = message;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.matchRange = matchRange;
        this.handlerType = handlerType;
        this.regionType = regionType;
        this.trigger = trigger;
        this.dwellingMinutes = dwellingMinutes;
        this.triggerProperties = triggerProperties;
        this.dateSent = dateSent;
        this.dateOpened = dateOpened;
        this.matchPayload = matchPayload;
    }

    public long getDateSent() {
        return dateSent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Unlike SentGeotrigger, dwellingMinutes comes before triggerProperties here; CREATOR must
     * keep the same order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(campaignId);
        out.writeString(regionId);
        out.writeString(matchId);
        out.writeString(message);
        out.writeString(data);
        out.writeDouble(geofenceLatitude);
        out.writeDouble(geofenceLongitude);
        out.writeInt(matchRange);
        out.writeString(handlerType);
        out.writeString(regionType);
        out.writeString(trigger);
        out.writeInt(dwellingMinutes);
        BaseTrigger.writeMap(out, triggerProperties);
        out.writeLong(dateSent);
        out.writeLong(dateOpened);
        BaseTrigger.writeMap(out, matchPayload);
    }

    @Override
    public String toString() {
        return "SentNotification{regionId=" + regionId + ", matchId=" + matchId + ", message=" + message + ", dateSent="
                + dateSent + ", dateOpened=" + dateOpened + "}";
    }
}
