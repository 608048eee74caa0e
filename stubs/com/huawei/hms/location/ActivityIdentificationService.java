// Stand-in for com.huawei.hms.location.ActivityIdentificationService (Huawei HMS, not served by the Maven
// registry): only the members the project calls. Registrations are kept on HmsDevice
// (HmsDevice.fireActivityConversion fires them).
package com.huawei.hms.location;

import android.app.PendingIntent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.standin.HmsDevice;

public class ActivityIdentificationService {

    ActivityIdentificationService() {
    }

    public Task<Void> createActivityConversionUpdates(ActivityConversionRequest request, PendingIntent intent) {
        return HmsDevice.addActivityConversions(request, intent);
    }

    public Task<Void> deleteActivityConversionUpdates(PendingIntent intent) {
        return HmsDevice.removeActivityConversions(intent);
    }
}
