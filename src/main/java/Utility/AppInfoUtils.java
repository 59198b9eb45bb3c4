/*
 * Builds the app's version text by reading the package's versionName from PackageManager and
 * inserting it into the app_version string resource.
 */
package Utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import galvaria.orchestraoflights.R;

public class AppInfoUtils {

    private static String TAG = "AppInfoUtils";

    /**
     * When the package lookup fails it logs through LOG and returns an empty string, so the caller
     * receives a string rather than null.
     */
    private static String getAppVersionName(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            LOG.i(TAG,"getAppVersion"+e.getMessage());
        }
        return pi != null ? pi.versionName : "";
    }

    public static String getAppVersion(Context context){
        // The resource text is used as the format pattern, so the version name appears only where
        // that pattern has a placeholder for it.
        return String.format(context.getResources().getString(R.string.app_version),
                getAppVersionName(context));
    }
}
