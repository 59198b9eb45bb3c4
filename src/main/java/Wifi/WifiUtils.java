/*
 * Looks up the system WifiManager once at construction through the activity's application context,
 * then exposes that manager and its current connection info to callers.
 */
package Wifi;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtils {
    private final Activity mActivity;
    private final WifiManager wifi;

    public WifiUtils(Activity activity) {
        mActivity=activity;
        wifi = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    }

    public WifiManager getWifi(){
        return this.wifi;
    }

    public WifiInfo getInfo(){
        return wifi.getConnectionInfo();
    }

}
