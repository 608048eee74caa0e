package com.calravik.retail.android;

import android.os.Parcel;
import android.os.Parcelable;

import app.plot.model.Region;
import app.util.GeotriggerFactorySource;

import java.util.Map;

/**
 * A matched region handed to the app's geotrigger handler instead of being shown as a
 * notification.
 */
public class Geotrigger extends BaseTrigger {

    /** Builds the geotrigger for a matched region with a fresh match id. */
    public static final GeotriggerFactorySource FACTORY = new GeotriggerFactorySource() {
        @Override
        public Geotrigger create(Region region, String matchId) {
            // Carries the region name rather than its message. A missing location gives NaN
            // coordinates, a missing match range gives -1, and l always starts false.
            return new Geotrigger(region.campaignId, region.getId(), region.regionType().label, region.id,
                    matchId, region.name, region.data,
                    region.location.isPresent() ? region.location.get().latitude : Double.NaN,
                    region.location.isPresent() ? region.location.get().longitude : Double.NaN,
                    region.matchRange.orElse(-1), triggerOf(region), region.dwellTime, false,
                    region.triggerProperties, region.customRegionFields);
        }
    };

    public static final Parcelable.Creator<Geotrigger> CREATOR = new Parcelable.Creator<Geotrigger>() {
        @Override
        public Geotrigger createFromParcel(Parcel in) {
            // The read order must mirror writeToParcel exactly. Unlike FilterableNotification
            // there is no handler type, and nothing follows the maps.
            return new Geotrigger(in.readString(), in.readString(), in.readString(), in.readInt(), in.readString(),
                    in.readString(), in.readString(), in.readDouble(), in.readDouble(), in.readInt(), in.readString(),
                    in.readInt(), in.readInt() != 0, readMap(in), readMap(in));
        }

        @Override
        public Geotrigger[] newArray(int size) {
            return new Geotrigger[size];
        }
    };

    public final String campaignId;
    public final String id;
    public final String regionType;
    public final int internalId;
    public final String matchId;
    public final String name;
    public final String data;
    /**
     * NaN when the region has no location. Use Double.isNaN to test it.
     */
    public final double geofenceLatitude;
    public final double geofenceLongitude;
    /**
     * -1 when the region has no match range.
     */
    public final int matchRange;
    public final String trigger;
    public final int dwellingMinutes;
    /** Read by the markGeotriggersHandled handler; no producer sets it. */
    public boolean l;
    public final Map<String, String> triggerProperties;
    public final Map<String, String> matchPayload;

    public Geotrigger(String campaignId, String id, String regionType, int internalId, String matchId, String name, String data,
                      double geofenceLatitude, double geofenceLongitude, int matchRange, String trigger, int dwellingMinutes,
                      boolean l, Map<String, String> triggerProperties, Map<String, String> matchPayload) {
        this.campaignId = campaignId;
        this.id = id;
        this.regionType = regionType;
        this.internalId = internalId;
        this.matchId = matchId;
        this.name = name;
        this.data = data;
        this.geofenceLatitude = geofenceLatitude;
        this.geofenceLongitude = geofenceLongitude;
        this.matchRange = matchRange;
        this.trigger = trigger;
        this.dwellingMinutes = dwellingMinutes;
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

    public String getName() {
        return name;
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

    public String getTrigger() {
        return trigger;
    }

    public int getDwellingMinutes() {
        return dwellingMinutes;
    }

    public Map<String, String> getTriggerProperties() {
        return triggerProperties;
    }

    public Map<String, String> getMatchPayload() {
        return matchPayload;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(campaignId);
        out.writeString(id);
        out.writeString(regionType);
        out.writeInt(internalId);
        out.writeString(matchId);
        out.writeString(name);
        out.writeString(data);
        out.writeDouble(geofenceLatitude);
        out.writeDouble(geofenceLongitude);
        out.writeInt(matchRange);
        out.writeString(trigger);
        out.writeInt(dwellingMinutes);
        // Written as 1 or 0; the reader treats any nonzero value as true.
        out.writeInt(l ? 1 : 0);
        writeMap(out, triggerProperties);
        // The maps are the final fields, and CREATOR stops reading after them.
        writeMap(out, matchPayload);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Geotrigger)) {
            return false;
        }
        Geotrigger other = (Geotrigger) o;
        // Equal when both the internal id and the match id match. The name, data and other fields
        // are ignored.
        return internalId == other.internalId && (matchId == null ? other.matchId == null : matchId.equals(other.matchId));
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal geotriggers hash alike; a null match id
        // contributes 0.
        return 31 * internalId + (matchId == null ? 0 : matchId.hashCode());
    }

    @Override
    public String toString() {
        // Omits the campaign id, coordinates and both maps.
        return "Geotrigger{id=" + id + ", matchId=" + matchId + ", name=" + name + ", data=" + data
                + ", regionType=" + regionType + ", trigger=" + trigger + "}";
    }
}
