/*
 * Stand-in for com.sme.ble.Ble (the Bluetooth LE library that the set-up screens use to reach a
 * new hub; no registry serves it): the members ConnectHubNew and WifiList call, on
 * android.bluetooth. It scans for the hub's service, connects, writes the hub's protocol frames
 * to one characteristic, takes the hub's answers as notifications of it and reads the Wi-Fi list
 * from it, and tells the screens by the com.example.bluetooth.le broadcasts they listen for.
 */
package com.sme.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import com.sme.ble.util.ProgressDialog;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class Ble {
    /** The hub's service and the characteristic that carries the protocol both ways. */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_READ = "com.example.bluetooth.le.ACTION_DATA_READ";
    public static final String ACTION_RSSI = "com.example.bluetooth.le.ACTION_RSSI";
    public static final String NEXT_RECONNECT = "NEXT_RECONNECT";
    public static final String EXTRA_ADDRESS = "com.example.bluetooth.le.EXTRA_ADDRESS";
    public static final String EXTRA_DATA_RAW = "com.example.bluetooth.le.EXTRA_DATA_RAW";
    /** Connection attempts before the user is told the hub cannot be reached. */
    private static final int MAX_CONNECTS = 4;

    private static Ble instance;
    /** Set by WifiList once it has the hub's networks; until then it keeps reading them. */
    public boolean scanWifiSuccess;
    private Activity activity;
    private ProgressDialog progressDialog;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private boolean connected, scanning;
    private int connects;

    private Ble(Activity activity) {
        this.activity = activity;
    }

    /** Runs in its callers' field initialisers, so it only keeps the activity. */
    public static synchronized Ble getInstance(Activity activity) {
        if (instance == null) {
            instance = new Ble(activity);
        }
        instance.activity = activity;
        return instance;
    }

    public void initBle() {
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    /** Looks for a hub advertising the hub's service and connects to the first one found. */
    public void startScan() {
        if (adapter == null || !adapter.isEnabled()) {
            progressDialog.showDialog();
            return;
        }
        progressDialog.showProgressDialog("");
        connects = 0;
        scanning = true;
        adapter.getBluetoothLeScanner().startScan(scanCallback);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!scanning || result.getScanRecord() == null || result.getScanRecord().getServiceUuids() == null
                    || !result.getScanRecord().getServiceUuids().contains(new ParcelUuid(SERVICE_UUID))) {
                return;
            }
            scanning = false;
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            scanner.stopScan(this);
            device = result.getDevice();
            connect();
        }
    };

    private void connect() {
        connects++;
        gatt = device.connectGatt(activity.getApplicationContext(), false, gattCallback);
    }

    public boolean isConnect() {
        return connected;
    }

    public void disConnect() {
        connected = false;
        scanWifiSuccess = false;
        if (gatt != null) {
            BluetoothGatt old = gatt;
            gatt = null;
            old.disconnect();
            old.close();
        }
    }

    /** The link is up: look for the hub's service. */
    public void onBroadcastGattConnected() {
        if (gatt != null) {
            gatt.discoverServices();
        }
    }

    /** The link could not be made or broke while connecting: try again, then give up. */
    public void onBroadcastNextReconnect() {
        if (connects < MAX_CONNECTS && device != null) {
            connect();
        } else {
            progressDialog.dissmissProgressDialog();
            progressDialog.showDialog();
        }
    }

    /** The hub answered discovery: set its clock (cmd). */
    public void onBroadcastDataAvailable(String mac, String cmd) {
        writeCMD(cmd);
    }

    /** The hub's service is known: send the first request (cmd). */
    public void displayGattServices(String cmd) {
        writeCMD(cmd);
    }

    /** Writes one protocol frame, given as hex. */
    public void writeCMD(String cmd) {
        if (gatt == null || characteristic == null) {
            return;
        }
        characteristic.setValue(hex2Byte(cmd));
        gatt.writeCharacteristic(characteristic);
    }

    /** Asks the hub to scan for networks (cmd); readBluetoothWifi then fetches the list. */
    public void scanWifi(String cmd) {
        writeCMD(cmd);
    }

    public void readBluetoothWifi() {
        if (gatt != null && characteristic != null) {
            gatt.readCharacteristic(characteristic);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean was = connected;
            connected = newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS;
            if (connected) {
                progressDialog.dissmissProgressDialog();
                broadcast(new Intent(ACTION_GATT_CONNECTED));
            } else {
                broadcast(new Intent(ACTION_GATT_DISCONNECTED));
                if (!was && g == gatt) {
                    broadcast(new Intent(NEXT_RECONNECT));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                return;
            }
            characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
            g.setCharacteristicNotification(characteristic, true);
            broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            g.readRemoteRssi();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            broadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA_RAW, byte2Hex(c.getValue())));
        }

        /** The value read is the hub's last answer; only a Wi-Fi list (A1 00) is handed on, as its JSON. */
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue();
            if (status == BluetoothGatt.GATT_SUCCESS && v != null && v.length > 4 && (v[2] & 0xFF) == 0xA1 && v[3] == 0) {
                broadcast(new Intent(ACTION_DATA_READ).putExtra(EXTRA_DATA_RAW, new String(v, 4, v.length - 4, StandardCharsets.UTF_8)));
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            broadcast(new Intent(ACTION_RSSI).putExtra(EXTRA_DATA_RAW, String.valueOf(rssi)));
        }
    };

    private void broadcast(Intent intent) {
        intent.setPackage(activity.getPackageName());
        intent.putExtra(EXTRA_ADDRESS, device == null ? "" : device.getAddress());
        activity.sendBroadcast(intent);
    }

    private static byte[] hex2Byte(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String byte2Hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xFF));
        }
        return s.toString();
    }
}
