package Wifi;

import android.os.Handler;

public class WifiStateChange {
    public static Handler wifiChangHandler = null;
    public static WifiStateChange wifiStateChange = new WifiStateChange();


    public static void setWifiChangHandler(Handler ChangHandler){ wifiChangHandler = ChangHandler;}
    public static WifiStateChange getWifiStateChange(){
        return wifiStateChange;
    }

}
