package app.hms.beacon;

import android.location.Location;
import android.os.Looper;

import app.util.ResultCallback;

import app.util.PlotUtil;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.location.LocationSettingsResponse;

/**
 * Receives the settings check result; when the settings allow the request it asks for the last
 * known location and registers for updates, both feeding the same location session.
 */
class LocationSettingsListener implements OnCompleteListener<LocationSettingsResponse> {

    private final LocationDao.LocationUpdateCallback updateCallback;
    private final ResultCallback<Task<Location>> lastLocationListener;
    private final ResultCallback<Task<Void>> registrationListener;

    LocationSettingsListener(LocationDao.LocationUpdateCallback updateCallback,
                             ResultCallback<Task<Location>> lastLocationListener,
                             ResultCallback<Task<Void>> registrationListener) {
        this.updateCallback = updateCallback;
        this.lastLocationListener = lastLocationListener;
        this.registrationListener = registrationListener;
    }

    /**
     * A failed check is only logged; the session then ends with its timeout.
     */
    @Override
    public void onComplete(Task<LocationSettingsResponse> task) {
        LocationDao dao = updateCallback.dao;
        if (!task.isSuccessful()) {
            PlotUtil.logError(dao.context, "HmsLocationDao", "Unable to check location settings: %s",
                    new Object[]{PlotUtil.failureReason(task.getException())});
            return;
        }
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(dao.context);
        dao.taskResultHandler.handleTaskResult(client.getLastLocation(), lastLocationListener);
        dao.taskResultHandler.handleTaskResult(client.requestLocationUpdates(updateCallback.request,
                updateCallback, Looper.getMainLooper()), registrationListener);
    }

}
