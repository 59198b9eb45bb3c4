/*
 * Keeps one process-wide Handler that callers set for Wi-Fi state changes, plus a single eagerly
 * created instance returned by the getter.
 */
package Wifi;

import android.os.Handler;

public class WifiStateChange {
    public static Handler wifiChangeHandler = null;
    public static WifiStateChange wifiStateChange = new WifiStateChange();


    public static void setWifiChangeHandler(Handler changeHandler){ wifiChangeHandler = changeHandler;}
    public static WifiStateChange getWifiStateChange(){
        return wifiStateChange;
    }

}
