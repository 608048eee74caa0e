// Stand-in for com.huawei.hms.location.GeofenceRequest (Huawei HMS, not served by the Maven registry): only the
// members the project calls.
package com.huawei.hms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofenceRequest {

    private final List<Geofence> geofences;

    GeofenceRequest(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    List<Geofence> getGeofences() {
        return geofences;
    }

    public static class Builder {
        private final List<Geofence> geofences = new ArrayList<>();

        public Builder() {
        }

        public Builder createGeofenceList(List<Geofence> list) {
            geofences.addAll(list);
            return this;
        }

        /**
         * Ignored, so registering fires no initial conversion.
         */
        public Builder setInitConversions(int value) {
            return this;
        }

        public GeofenceRequest build() {
            return new GeofenceRequest(new ArrayList<>(geofences));
        }
    }
}
