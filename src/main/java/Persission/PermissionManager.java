package Persission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions. Reading the Wi-Fi SSID needs the location permission.
 */
public class PermissionManager {
    private static final int REQUEST_LOCATION = 1;
    private static PermissionManager inst;

    /**
     * With renew, the shared instance is replaced by a new one. Otherwise the first instance is
     * kept.
     */
    public static synchronized PermissionManager getInst(Activity activity, boolean renew) {
        if (inst == null || renew) {
            inst = new PermissionManager();
        }
        return inst;
    }

    /**
     * True when fine location is granted; otherwise asks the user for it and answers false, so
     * the caller tries again once the user has answered.
     */
    public boolean checkSSIDPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Asks for both location permissions. The user's answer comes back to the activity's
        // onRequestPermissionsResult with REQUEST_LOCATION (1) as its request code.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        return false;
    }
}
