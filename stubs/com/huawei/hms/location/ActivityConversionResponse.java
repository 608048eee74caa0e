// Stand-in for com.huawei.hms.location.ActivityConversionResponse (Huawei HMS, not served by the Maven registry):
// only the members the project calls; it reads the extras HmsDevice.fireActivityConversion puts on the
// PendingIntent.
package com.huawei.hms.location;

import android.content.Intent;

import com.huawei.hms.standin.HmsDevice;

import java.util.ArrayList;
import java.util.List;

public class ActivityConversionResponse {

    private final List<ActivityConversionData> data;

    private ActivityConversionResponse(List<ActivityConversionData> data) {
        this.data = data;
    }

    public static boolean containDataFromIntent(Intent intent) {
        return intent != null && intent.hasExtra(HmsDevice.EXTRA_ACTIVITY_TYPES);
    }

    public static ActivityConversionResponse getDataFromIntent(Intent intent) {
        if (!containDataFromIntent(intent)) {
            return null;
        }
        int[] activities = intent.getIntArrayExtra(HmsDevice.EXTRA_ACTIVITY_TYPES);
        int[] conversions = intent.getIntArrayExtra(HmsDevice.EXTRA_CONVERSION_TYPES);
        List<ActivityConversionData> list = new ArrayList<>();
        for (int i = 0; i < activities.length; i++) {
            list.add(new ActivityConversionData(activities[i], conversions[i]));
        }
        return new ActivityConversionResponse(list);
    }

    public List<ActivityConversionData> getActivityConversionDatas() {
        return data;
    }
}
