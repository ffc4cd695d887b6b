/*
 * Stand-in for a Bluetooth LE peripheral, which these machines lack; Robolectric is the host. It
 * creates a BluetoothDevice, puts it in range of the adapter's LE scanner, and when the app connects
 * serves its GATT services on that link: subscriptions, reads, writes (recorded in received and
 * handed to written) and notifications, until drop ends the link.
 */
package training.openfitness.companion;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

abstract class StandInDevice {
    private static int made;

    final BluetoothDevice device;
    // Every value the app wrote to a characteristic, in order
    final List<byte[]> received = new ArrayList<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    StandInDevice(String name) {
        device = ShadowBluetoothDevice.newInstance(String.format(Locale.ROOT, "02:00:00:00:00:%02X", ++made));
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::serve);
    }

    // A Bluetooth SIG assigned number as a full UUID: "2a37" gives "00002a37-0000-1000-8000-00805f9b34fb"
    static String sig(String shortId) {
        return "0000" + shortId + "-0000-1000-8000-00805f9b34fb";
    }

    BluetoothGattService service(String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    // A characteristic that notifies or indicates gets the Client Characteristic Configuration descriptor
    BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(sig("2902")),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    // Puts the device in range: the adapter's LE scans report it.
    void inRange(Context context) {
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, -60, 0));
    }

    private void serve(BluetoothGatt link) {
        gatt = link;
        ShadowBluetoothGatt shadow = shadowOf(link);
        app = shadow.getGattCallback();
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) shadow.allowCharacteristicNotification(characteristic);
        }
        // Sits between the link and the app's callback to see the app's writes
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt source, int status, int state) {
                app.onConnectionStateChange(source, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt source, int status) {
                app.onServicesDiscovered(source, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt source, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(source, descriptor, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt source, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
                app.onCharacteristicRead(source, characteristic, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt source, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue().clone();
                app.onCharacteristicWrite(source, characteristic, status);
                received.add(value);
                written(characteristic, value);
            }
        });
        app.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    // What the device does with a value the app wrote; the recording in received is all by default.
    void written(BluetoothGattCharacteristic characteristic, byte[] value) {
    }

    // A notification or indication: the characteristic's value set, then the app's callback.
    void send(BluetoothGattCharacteristic characteristic, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < value.length; i++) value[i] = (byte) bytes[i];
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic, value);
    }

    void drop() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }
}
