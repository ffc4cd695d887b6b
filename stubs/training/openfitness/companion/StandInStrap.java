/*
 * Stand-in for a heart-rate strap, which these machines lack: Heart Rate (180d) with its
 * measurement (2a37) notified from the bpm given to beat, in the 16-bit form from 256 bpm on.
 */
package training.openfitness.companion;

import android.bluetooth.BluetoothGattCharacteristic;

final class StandInStrap extends StandInDevice {
    private final BluetoothGattCharacteristic measurement;

    StandInStrap(String name) {
        super(name);
        measurement = characteristic(service(sig("180d")), sig("2a37"), BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    void beat(int bpm) {
        if (bpm < 256) send(measurement, 0, bpm);
        else send(measurement, 1, bpm & 255, bpm >> 8);
    }
}
