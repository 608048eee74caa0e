// Stand-in for com.huawei.hms.location.ActivityConversionRequest (Huawei HMS, not served by the Maven registry):
// only the members the project calls, and the getter the stand-in device reads.
package com.huawei.hms.location;

import java.util.ArrayList;
import java.util.List;

public class ActivityConversionRequest {

    private final List<ActivityConversionInfo> conversions;

    public ActivityConversionRequest(List<ActivityConversionInfo> conversions) {
        this.conversions = new ArrayList<>(conversions);
    }

    public List<ActivityConversionInfo> getActivityConversions() {
        return conversions;
    }
}
