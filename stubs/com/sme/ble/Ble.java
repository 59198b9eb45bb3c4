/*
 * Stand-in for com.sme.ble.Ble (the Bluetooth LE library that the set-up screens use to reach a
 * new hub; no registry serves it): the members ConnectHubNew and WifiList call.
 */
package com.sme.ble;

import android.app.Activity;

import com.sme.ble.util.ProgressDialog;

public class Ble {
    public boolean scanWifiSuccess;
    private final Activity activity;
    private ProgressDialog progressDialog;

    private Ble(Activity activity) {
        this.activity = activity;
    }

    /** Runs in its callers' field initialisers, so it only keeps the activity. */
    public static Ble getInstance(Activity activity) {
        return new Ble(activity);
    }

    public void initBle() {
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public void startScan() {
    }

    public boolean isConnect() {
        return false;
    }

    public void disConnect() {
    }

    public void onBroadcastGattConnected() {
    }

    public void onBroadcastNextReconnect() {
    }

    public void onBroadcastDataAvailable(String mac, String cmd) {
    }

    public void displayGattServices(String cmd) {
    }

    public void writeCMD(String cmd) {
    }

    public void scanWifi(String cmd) {
    }

    public void readBluetoothWifi() {
    }
}
