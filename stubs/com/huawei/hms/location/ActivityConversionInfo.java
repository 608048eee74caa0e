// Stand-in for com.huawei.hms.location.ActivityConversionInfo (Huawei HMS, not served by the Maven registry): only
// the members the project calls, and the two getters the stand-in device reads.
package com.huawei.hms.location;

public class ActivityConversionInfo {

    private final int activityType;
    private final int conversionType;

    ActivityConversionInfo(int activityType, int conversionType) {
        this.activityType = activityType;
        this.conversionType = conversionType;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getConversionType() {
        return conversionType;
    }

    public static class Builder {
        private int activityType;
        private int conversionType;

        public Builder() {
        }

        public Builder setActivityType(int value) {
            activityType = value;
            return this;
        }

        public Builder setConversionType(int value) {
            conversionType = value;
            return this;
        }

        public ActivityConversionInfo build() {
            return new ActivityConversionInfo(activityType, conversionType);
        }
    }
}
