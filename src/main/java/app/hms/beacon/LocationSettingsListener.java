package app.hms.beacon;

import android.location.Location;

import app.util.ResultCallback;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.LocationSettingsResponse;

/**
 * Receives the settings check result; the constructor keeps none of its arguments and onComplete
 * does nothing, so no location is requested from this path.
 */
class LocationSettingsListener implements OnCompleteListener<LocationSettingsResponse> {

    LocationSettingsListener(LocationDao.LocationUpdateCallback updateCallback,
                             ResultCallback<Task<Location>> lastLocationListener,
                             ResultCallback<Task<Void>> registrationListener) {

    }

    @Override
    public void onComplete(Task<LocationSettingsResponse> task) {
    }

}
