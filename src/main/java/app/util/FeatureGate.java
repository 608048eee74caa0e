package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

/** Checks the app's location permissions and whether location is switched on. */
public class FeatureGate implements PermissionChecker {
    public final Context context;

    public FeatureGate(Context context) {
        this.context = context;
    }

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Foreground location permission, fine or coarse. */
    public boolean hasLocationPermission() {
        return granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Location in the background: before Android 10 the foreground permission covers it. */
    public boolean hasBackgroundPermission() {
        // Android 10 added a separate background permission. Before it, the foreground grant also
        // covers the background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasLocationPermission();
        }
        return hasLocationPermission() && granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Location is permitted and switched on. */
    public boolean isEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // isLocationEnabled exists from API 28. A missing service counts as disabled.
        return hasLocationPermission() && locationManager != null && locationManager.isLocationEnabled();
    }
}
