package com.calravik.retail.android;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

import app.plot.model.Region;
import app.util.NotificationFactorySource;

import java.util.Map;

/**
 * A matched notification as the app's notification filter sees it. The filter may attach its own
 * {@link Notification}; otherwise the SDK builds one from the message.
 */
public class FilterableNotification extends BaseTrigger {

    /** Builds the notification for a matched region with a fresh match id. */
    public static final NotificationFactorySource FACTORY = new NotificationFactorySource() {
        @Override
        public FilterableNotification create(Region region, String matchId, int smallIcon, int accentColor) {
            // A missing location gives NaN for both coordinates, a missing match range gives -1,
            // and l always starts false.
            return new FilterableNotification(region.campaignId, region.getId(), region.regionType().label, region.id,
                    matchId, region.message, region.data,
                    region.location.isPresent() ? region.location.get().latitude : Double.NaN,
                    region.location.isPresent() ? region.location.get().longitude : Double.NaN,
                    region.matchRange.orElse(-1), handlerTypeOf(region), triggerOf(region), region.dwellTime,
                    smallIcon, accentColor, false, region.triggerProperties, region.customRegionFields);
        }
    };

    public static final Parcelable.Creator<FilterableNotification> CREATOR = new Parcelable.Creator<FilterableNotification>() {
        @Override
        public FilterableNotification createFromParcel(Parcel in) {
            // Arguments are evaluated left to right in constructor parameter order. That order
            // must match writeToParcel's write order field by field, or every later field is
            // misread.
            FilterableNotification n = new FilterableNotification(in.readString(), in.readString(), in.readString(), in.readInt(),
                    in.readString(), in.readString(), in.readString(), in.readDouble(), in.readDouble(), in.readInt(),
                    in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt() != 0,
                    readMap(in), readMap(in));
            // The notification is written after both maps, so it is read only after the
            // constructor call. It may be null.
            n.notification = in.readParcelable(Notification.class.getClassLoader());
            return n;
        }

        @Override
        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };

    public final String campaignId;
    public final String id;
    public final String regionType;
    public final int internalId;
    public final String matchId;
    public final String message;
    public final String data;
    /**
     * NaN when the region has no location. Test with Double.isNaN, since NaN never compares equal
     * with ==.
     */
    public final double geofenceLatitude;
    public final double geofenceLongitude;
    /**
     * -1 when the region has no match range.
     */
    public final int matchRange;
    public final String handlerType;
    public final String trigger;
    public final int dwellingMinutes;
    public final int notificationSmallIcon;
    public final int notificationAccentColor;
    /** Read by the showNotifications handler; no producer sets it. */
    public boolean l;
    public final Map<String, String> triggerProperties;
    public final Map<String, String> matchPayload;
    /**
     * Mutable so the filter can attach its own notification. Null means the SDK builds one from
     * the message.
     */
    public Notification notification;

    public FilterableNotification(String campaignId, String id, String regionType, int internalId, String matchId, String message,
                                  String data, double geofenceLatitude, double geofenceLongitude, int matchRange, String handlerType,
                                  String trigger, int dwellingMinutes, int notificationSmallIcon, int notificationAccentColor,
                                  boolean l, Map<String, String> triggerProperties, Map<String, String> matchPayload) {
        this.campaignId = campaignId;
        this.id = id;
        this.regionType = regionType;
        this.internalId = internalId;
        this.matchId = matchId;
        this.message = message;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.matchRange = matchRange;
        this.handlerType = handlerType;
        this.trigger = trigger;
        this.dwellingMinutes = dwellingMinutes;
        this.notificationSmallIcon = notificationSmallIcon;
        this.notificationAccentColor = notificationAccentColor;
        this.l = l;
        this.triggerProperties = triggerProperties;
        this.matchPayload = matchPayload;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getRegionType() {
        return regionType;
    }

    public int getInternalId() {
        return internalId;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public double getGeofenceLatitude() {
        return geofenceLatitude;
    }

    public double getGeofenceLongitude() {
        return geofenceLongitude;
    }

    public int getMatchRange() {
        return matchRange;
    }

    public String getHandlerType() {
        return handlerType;
    }

    public String getTrigger() {
        return trigger;
    }

    public int getDwellingMinutes() {
        return dwellingMinutes;
    }

    public int getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    public int getNotificationAccentColor() {
        return notificationAccentColor;
    }

    public Map<String, String> getTriggerProperties() {
        return triggerProperties;
    }

    public Map<String, String> getMatchPayload() {
        return matchPayload;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(campaignId);
        out.writeString(id);
        out.writeString(regionType);
        out.writeInt(internalId);
        out.writeString(matchId);
        out.writeString(message);
        out.writeString(data);
        out.writeDouble(geofenceLatitude);
        out.writeDouble(geofenceLongitude);
        out.writeInt(matchRange);
        out.writeString(handlerType);
        out.writeString(trigger);
        out.writeInt(dwellingMinutes);
        out.writeInt(notificationSmallIcon);
        out.writeInt(notificationAccentColor);
        // Booleans travel as the int 1 or 0, and the reader treats any nonzero value as true.
        out.writeInt(l ? 1 : 0);
        writeMap(out, triggerProperties);
        writeMap(out, matchPayload);
        // Must stay last to match the read after construction in CREATOR.
        out.writeParcelable(notification, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FilterableNotification)) {
            return false;
        }
        FilterableNotification other = (FilterableNotification) o;
        // Identity is the internal id plus the match id only. Two matches of one region with
        // different match ids are unequal, while message or notification changes never affect
        // equality.
        return internalId == other.internalId && (matchId == null ? other.matchId == null : matchId.equals(other.matchId));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals; a null match id contributes 0.
        return 31 * internalId + (matchId == null ? 0 : matchId.hashCode());
    }

    @Override
    public String toString() {
        // Omits the campaign id, coordinates, maps and notification.
        return "FilterableNotification{id=" + id + ", matchId=" + matchId + ", message=" + message + ", data=" + data
                + ", regionType=" + regionType + ", trigger=" + trigger + "}";
    }
}
