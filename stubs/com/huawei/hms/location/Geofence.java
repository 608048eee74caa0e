// Stand-in for com.huawei.hms.location.Geofence (Huawei HMS, not served by the Maven registry): only the members
// the project calls.
package com.huawei.hms.location;

public interface Geofence {

    String getUniqueId();

    class Builder {
        private String uniqueId;

        public Builder() {
        }

        public Builder setUniqueId(String id) {
            uniqueId = id;
            return this;
        }

        /**
         * Dropped, like the next two setters, so a built geofence keeps only its id.
         */
        public Builder setRoundArea(double lat, double lng, float meters) {
            return this;
        }

        public Builder setValidContinueTime(long millis) {
            return this;
        }

        public Builder setConversions(int value) {
            return this;
        }

        public Geofence build() {
            final String id = uniqueId;
            return new Geofence() {
                @Override
                public String getUniqueId() {
                    return id;
                }
            };
        }
    }
}
