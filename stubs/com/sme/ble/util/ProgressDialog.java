/*
 * Stand-in for com.sme.ble.util.ProgressDialog (the Bluetooth LE library's progress callback,
 * not served by any registry here): Ble calls it while it scans and connects.
 */
package com.sme.ble.util;

public interface ProgressDialog {
    void showProgressDialog(String msg);

    void dissmissProgressDialog();

    /** The hub could not be reached after the connection attempts. */
    void showDialog();
}
