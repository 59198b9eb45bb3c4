package start;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.sme.ble.Ble;

import hub.HubProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The hub's side of the phone's Bluetooth LE, played through Robolectric's shadows: a new hub
 * that advertises its service, takes the connection, passes what the app writes to the hub
 * stand-in's protocol and sends its answers back as notifications.
 */
public class Radio {
    /**
     * The device, its connection interceptor and notifyConnection all use this address, so the
     * scanned device and the connected one are the same.
     */
    public static final String HUB_ADDRESS = "A0:B1:C2:D3:E4:F5";
    private final HubProtocol hub;

    public Radio(HubProtocol hub) {
        this.hub = hub;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter now reports itself as on, as a phone with Bluetooth enabled would.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(HUB_ADDRESS);
        // A connectGatt call on this device runs connect with the new BluetoothGatt in place of a
        // real radio link.
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        // One AD structure fills all 18 bytes: 1 length byte + 1 type byte + 16 UUID bytes; the
        // length byte counts the 17 bytes after it.
        ByteBuffer ad = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        ad.put((byte) 17).put((byte) 0x07); // complete list of 128-bit service UUIDs
        // A 128-bit UUID goes over the air fully reversed, so the low 64 bits come first, each in
        // little-endian order.
        ad.putLong(Ble.SERVICE_UUID.getLeastSignificantBits()).putLong(Ble.SERVICE_UUID.getMostSignificantBits());
        // The scan result carries an RSSI of -50 and a timestamp of 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), -50, 0));
    }

    private void connect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(Ble.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(Ble.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(c);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        BluetoothGattCallback app = shadow.getGattCallback();
        // The wrapper passes each event straight on to the app's callback, except that after a
        // write it also delivers the hub's answers.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
                app.onCharacteristicRead(g, ch, value, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                app.onReadRemoteRssi(g, rssi, status);
            }

            /** A frame from the app: the hub's answers become the characteristic's value, one notification each. */
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                app.onCharacteristicWrite(g, ch, status);
                // handleAll may return several answers or none; with none, the app sees only the
                // write callback.
                for (byte[] answer : hub.handleAll(ch.getValue())) {
                    // The value is set before the callback, so code in the app's handler that
                    // reads ch.getValue() also sees this answer.
                    ch.setValue(answer);
                    app.onCharacteristicChanged(g, ch, answer);
                }
            }
        });
        // This comes last, after the service and the wrapper are in place, so the connection event
        // and any later discovery go through the wrapped callback.
        shadow.notifyConnection(HUB_ADDRESS);
    }
}
