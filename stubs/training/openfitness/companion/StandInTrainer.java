/*
 * Stand-in for a smart trainer, which these machines lack: a Fitness Machine (1826) with Indoor
 * Bike Data (2ad2) from the watts and rpm given to ride, a control point (2ad9) that answers each
 * write with 0x80, the request's opcode and result (or stays silent), a machine status (2ada), its
 * feature (2acc), and Device Information (180a/2a29). The variant without measurements offers 180a
 * alone.
 */
package training.openfitness.companion;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

final class StandInTrainer extends StandInDevice {
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY, READ = BluetoothGattCharacteristic.PROPERTY_READ;

    // The control point's result code: 1 is success
    int result = 1;
    // When set, writes to the control point go unanswered
    boolean silent;
    private BluetoothGattCharacteristic bikeData, controlPoint, machineStatus;

    StandInTrainer(String name, boolean measurements) {
        super(name);
        if (measurements) {
            BluetoothGattService machine = service(sig("1826"));
            bikeData = characteristic(machine, sig("2ad2"), NOTIFY);
            controlPoint = characteristic(machine, sig("2ad9"), BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
            machineStatus = characteristic(machine, sig("2ada"), NOTIFY);
            // Features: cadence and power measured; targets: resistance, power and indoor bike simulation
            characteristic(machine, sig("2acc"), READ).setValue(new byte[] {2, 0x40, 0, 0, 0x0c, 0x20, 0, 0});
        }
        characteristic(service(sig("180a")), sig("2a29"), READ).setValue("Stand-in");
    }

    // Indoor Bike Data: flags "more data" (no speed), cadence in half rpm, power in watts
    void ride(int watts, int rpm) {
        send(bikeData, 0x45, 0, (rpm * 2) & 255, (rpm * 2) >> 8, watts & 255, (watts >> 8) & 255);
    }

    void status(int code) {
        send(machineStatus, code);
    }

    @Override
    void written(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic == controlPoint && !silent) send(controlPoint, 0x80, value[0] & 255, result);
    }
}
