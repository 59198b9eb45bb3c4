package Utility;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import Interface.CalOtaVersionCallback;
import Struct.Structdisplay;
import galvaria.orchestraoflights.R;

/**
 * Hub helpers: the phone's Wi-Fi name, which hub this is, and whether its firmware is due for
 * an update.
 */
public class OOLUtils {
    /** Hubs from this major version on are the new (ESP32) hubs, set up over Bluetooth LE. */
    private static final int ESP32_MAJOR_VERSION = 5;

    /**
     * The SSID of the Wi-Fi the phone is on, without its quotes; "" when there is none.
     */
    public static String getSSID(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo() == null ? null : wifiManager.getConnectionInfo().getSSID();
        // Android answers WifiManager.UNKNOWN_SSID when not on Wi-Fi or without location
        // permission. Both give "".
        if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        // For example, "\"Home\"" gives Home. Any quote inside the name is removed too.
        return ssid.replace("\"", "");
    }

    /**
     * Whether the hub is a new (ESP32) hub. An empty version means the version of the hub the
     * app talks to, as calHubVersion stored it.
     */
    public static boolean isESP32OOL(String hubVersion) {
        // Only the number before the first dot counts. "5.0.1" gives true and "4.9" gives false. A
        // version that is null or not a number gives false.
        String version = hubVersion.isEmpty() ? Structdisplay.getStructdisplay().getHub_ver() : hubVersion;
        try {
            return Integer.parseInt(version.split("\\.")[0]) >= ESP32_MAJOR_VERSION;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the hub's version answer, three version bytes and the 2.4G byte in hex ("03020301"),
     * and reports whether the firmware the app ships (R.string.hub_ota_version) is newer, that
     * version and the hub's as dotted text ("3.2.3"), and the 2.4G version.
     */
    public static void calHubVersion(String hubver, CalOtaVersionCallback callback) {
        int[] hub = new int[3];
        for (int i = 0; i < 3; i++) {
            // Needs at least six hex digits. For example, "030203" gives 3, 2, 3. Fewer digits or
            // non-hex text throw.
            hub[i] = Integer.parseInt(hubver.substring(i * 2, i * 2 + 2), 16);
        }
        // The 2.4G byte is optional. A six-digit answer gives 0.
        int x_24G_version = hubver.length() >= 8 ? Integer.parseInt(hubver.substring(6, 8), 16) : 0;
        // The current activity is needed only to read the shipped version string.
        Activity activity = Structdisplay.getStructdisplay().getNowActivity();
        String otaVersion = activity.getString(R.string.hub_ota_version);
        String[] ota = otaVersion.split("\\.");
        boolean needOta = false;
        // The first part that differs decides. Shipped 3.2.4 against hub 3.2.3 gives true, 3.2.3
        // against 3.3.0 gives false, and equal versions give false.
        for (int i = 0; i < 3; i++) {
            int part = Integer.parseInt(ota[i]);
            if (part != hub[i]) {
                needOta = part > hub[i];
                break;
            }
        }
        callback.result(needOta, otaVersion, hub[0] + "." + hub[1] + "." + hub[2], x_24G_version);
    }
}
