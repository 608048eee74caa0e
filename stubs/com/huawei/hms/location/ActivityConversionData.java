// Stand-in for com.huawei.hms.location.ActivityConversionData (Huawei HMS, not served by the Maven registry): only
// the members the project calls.
package com.huawei.hms.location;

public class ActivityConversionData {

    private final int activityType;
    private final int conversionType;

    ActivityConversionData(int activityType, int conversionType) {
        this.activityType = activityType;
        this.conversionType = conversionType;
    }

    public int getConversionType() {
        return conversionType;
    }

    public int getActivityType() {
        return activityType;
    }
}
