/*
 * Stand-in for a ride controller, which these machines lack. "zwift": its service with two notify
 * channels (0002, 0004) and a write channel (0003), button reports starting with 0x23; "obc": the
 * OBC service with f681 (notify) and f683 (write), reports starting with 1; any other protocol
 * offers none of the known services, only a battery level. What the app writes is in received.
 */
package training.openfitness.companion;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

final class StandInController extends StandInDevice {
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY, WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;

    private final String protocol;
    private final BluetoothGattCharacteristic buttons;

    StandInController(String name, String protocol) {
        super(name);
        this.protocol = protocol;
        if (protocol.equals("zwift")) {
            BluetoothGattService service = service("00000001-19ca-4651-86e5-fa29dcdd09d1");
            buttons = characteristic(service, "00000002-19ca-4651-86e5-fa29dcdd09d1", NOTIFY);
            characteristic(service, "00000004-19ca-4651-86e5-fa29dcdd09d1", NOTIFY);
            characteristic(service, "00000003-19ca-4651-86e5-fa29dcdd09d1", WRITE);
        } else if (protocol.equals("obc")) {
            BluetoothGattService service = service("d273f680-d548-419d-b9d1-fa0472345229");
            buttons = characteristic(service, "d273f681-d548-419d-b9d1-fa0472345229", NOTIFY);
            characteristic(service, "d273f683-d548-419d-b9d1-fa0472345229", WRITE);
        } else {
            buttons = characteristic(service(sig("180f")), sig("2a19"), NOTIFY);
        }
    }

    // A button report: the protocol's report type, then the pressed button's bit
    void press(int button) {
        send(buttons, protocol.equals("obc") ? 1 : 0x23, button);
    }
}
