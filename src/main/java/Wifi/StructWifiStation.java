/*
 * Holds one Wi-Fi station's MAC, SSID, RSSI and password, all as strings that start as null and
 * are read and set through plain accessors with no checks.
 */
package Wifi;

public class StructWifiStation {
    
    private String MAC;
    private String SSID;
    private String RSSI;
    private String PW;

    public StructWifiStation() {
    }

    public String getMAC() {
        return this.MAC;
    }

    public String getSSID() {
        return this.SSID;
    }

    public String getRSSI() {
        return this.RSSI;
    }

    public String getPW() {
        return this.PW;
    }

    public void setMAC(String inMAC) {
        this.MAC = inMAC;
    }

    public void setPW(String inPW) {
        this.PW = inPW;
    }

    public void setRSSI(String inRSSI) {
        this.RSSI = inRSSI;
    }

    public void setSSID(String inSSID) {
        this.SSID = inSSID;
    }
}
