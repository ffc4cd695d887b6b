/*
 * Connects one Bluetooth LE accessory through a GATT client and turns its notifications into
 * status text and JSON events. connect opens the link and arms a 20-second setup timeout. Every
 * GATT callback is posted to the main looper and dropped if its link has since been replaced.
 * After discovery a protocol is chosen and its channels are subscribed one descriptor write at a
 * time; controllers then get a startup command before ready is set. Accepted reports update status
 * and, once owner has set an epoch, are queued for collect to drain.
 */
package training.openfitness.companion;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One BLE accessory connected by the phone: a heart-rate monitor (180d/2a37 measurements)
// or a controller (Zwift or OBC button reports), relayed as status text and queued events
final class Accessory extends BluetoothGattCallback {
    static final String HR = "0000180d-0000-1000-8000-00805f9b34fb";
    /**
     * Characteristic UUIDs for the "zwift" protocol are derived by swapping "0001-19", so
     * "00000001-19ca-…" becomes "00000002-19ca-…" for the first subscribed channel.
     */
    static final String ZWIFT = "00000001-19ca-4651-86e5-fa29dcdd09d1";
    /**
     * Fallback checked when the ZWIFT service is absent; its characteristics are still looked up
     * under the ZWIFT-derived UUIDs.
     */
    static final String FC82 = "0000fc82-0000-1000-8000-00805f9b34fb";
    /**
     * Swapping "f680" for "f681" gives the subscribed channel and "f683" the write channel.
     */
    static final String OBC = "d273f680-d548-419d-b9d1-fa0472345229";

    final String slot; // "hr" for a heart-rate monitor, otherwise a controller
    private final Context context;
    private final Consumer<String> status;

    /**
     * Callbacks, the setup timeout and startup retries all run on this main-looper handler, so the
     * fields below are touched from one thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    /**
     * Set by the first accepted report; it stops startup retries and the repeated "receiving
     * button input" status.
     */
    private boolean input;
    /**
     * True only after every subscription and the startup write were issued; reports and collect
     * are ignored until then.
     */
    private boolean ready;
    private final Queue<BluetoothGattCharacteristic> subscriptions = new ArrayDeque<>();
    private BluetoothGattCharacteristic write;
    private String protocol = "";
    /**
     * id is regenerated on each connect, so events from different connections can be told apart.
     */
    private String id = "", name = "";
    /**
     * Empty until owner is called; while empty, reports still update status but no events are
     * queued.
     */
    private String epoch = "";
    /**
     * At most 12 pending events, oldest dropped first; a heart-rate slot keeps only the latest.
     */
    private final ArrayDeque<JSONObject> events = new ArrayDeque<>();

    Accessory(Context context, String slot, Consumer<String> status) {
        this.context = context;
        this.slot = slot;
        this.status = status;
    }

    boolean owns(BluetoothDevice device) {
        return gatt != null && gatt.getDevice().equals(device);
    }

    void connect(BluetoothDevice device) {
        // Tears down any previous link first, which emits "Disconnected" before the "Connecting"
        // status.
        close();
        id = UUID.randomUUID().toString();
        name = device.getName() == null ? (slot.equals("hr") ? "Heart-rate monitor" : "Controller") : device.getName();
        gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            fail("Could not connect. Try again.");
            return;
        }
        status.accept("Connecting to " + name + "…");
        // The timeout captures this link and does nothing once a later connect or close has
        // replaced it, or once setup finished.
        final BluetoothGatt current = gatt;
        ui.postDelayed(() -> {
            if (gatt == current && !ready) fail("Device setup timed out. Try again.");
        }, 20_000);
    }

    void close() {
        BluetoothGatt old = gatt;
        // Clearing gatt before closing makes every callback still queued for the old link fail the
        // reference check in dispatch.
        gatt = null;
        if (old != null) {
            old.disconnect();
            old.close();
        }
        ready = input = false;
        write = null;
        subscriptions.clear();
        events.clear();
        status.accept("Disconnected");
    }

    private void fail(String message) {
        // close reports "Disconnected" first, so the failure message is the last status shown.
        close();
        status.accept(message);
    }

    /**
     * GATT callbacks arrive off the main thread; the work runs on the main looper only if source
     * is still the current link.
     */
    private void dispatch(BluetoothGatt source, Runnable work) {
        ui.post(() -> {
            if (gatt == source) work.run();
        });
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt source, int callbackStatus, int newState) {
        dispatch(source, () -> {
            if (callbackStatus == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!source.discoverServices()) fail("Discovery failed.");
            } else if (callbackStatus != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                close();
            }
        });
    }

    private BluetoothGattService service(String uuid) {
        return gatt.getService(UUID.fromString(uuid));
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid) {
        return service.getCharacteristic(UUID.fromString(uuid));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt source, int callbackStatus) {
        dispatch(source, () -> {
            if (callbackStatus != BluetoothGatt.GATT_SUCCESS) {
                fail("Discovery failed.");
                return;
            }
            // The "hr" slot accepts only the heart-rate service; controllers try OBC, then ZWIFT,
            // then FC82, and the first found sets protocol.
            BluetoothGattService hr = slot.equals("hr") ? service(HR) : null;
            if (hr != null) {
                protocol = "hr";
                subscribe(hr, "00002a37-0000-1000-8000-00805f9b34fb");
            } else {
                BluetoothGattService obc = slot.equals("hr") ? null : service(OBC);
                if (obc != null) {
                    protocol = "obc";
                    subscribe(obc, OBC.replace("f680", "f681"));
                    write = characteristic(obc, OBC.replace("f680", "f683"));
                } else if (slot.equals("hr")) {
                    fail("Unsupported device service.");
                    return;
                } else {
                    BluetoothGattService zwift = service(ZWIFT);
                    if (zwift == null) zwift = service(FC82);
                    if (zwift == null) {
                        fail("Unsupported device service.");
                        return;
                    }
                    protocol = "zwift";
                    subscribe(zwift, ZWIFT.replace("0001-19", "0002-19"));
                    subscribe(zwift, ZWIFT.replace("0001-19", "0004-19"));
                    write = characteristic(zwift, ZWIFT.replace("0001-19", "0003-19"));
                }
            }
            // A controller needs a write channel and at least one subscribed channel, so a "zwift"
            // device with only one of its two input characteristics still proceeds.
            if (subscriptions.isEmpty() || (!slot.equals("hr") && write == null)) {
                fail("Device channels unavailable.");
                return;
            }
            // Subscribe to each channel in turn, then send the startup command
            next(source);
        });
    }

    /**
     * A missing characteristic is skipped here; the emptiness check after discovery catches the
     * case where none was found.
     */
    private void subscribe(BluetoothGattService service, String uuid) {
        BluetoothGattCharacteristic channel = characteristic(service, uuid);
        if (channel != null) subscriptions.add(channel);
    }

    /**
     * Android allows one GATT operation in flight, so each descriptor write's completion in
     * onDescriptorWrite calls next again; once the queue is empty the startup command is sent, or,
     * with no write channel, setup completes at once.
     */
    private void next(BluetoothGatt source) {
        BluetoothGattCharacteristic channel = subscriptions.poll();
        if (channel != null) {
            // The standard Client Characteristic Configuration descriptor, which the device needs
            // written besides the local notification switch.
            BluetoothGattDescriptor descriptor = channel.getDescriptor(TrainerGatt.CCC);
            if (descriptor == null || !source.setCharacteristicNotification(channel, true)) {
                fail("Cannot receive device input.");
                return;
            }
            int properties = channel.getProperties();
            // Notifications are preferred; a channel without the notify property is asked for
            // indications.
            descriptor.setValue((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                    ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            if (!source.writeDescriptor(descriptor)) fail("Cannot subscribe to device input.");
            return;
        }
        if (write != null && !start(source, 0)) {
            fail("Device startup failed.");
            return;
        }
        ready = true;
        status.accept(name + " connected" + (slot.equals("hr") ? "" : ". Press and release a button."));
    }

    /**
     * attempt indexes the three-entry timings table, so it stays within 0 to 2; scheduled retries
     * stop at 2.
     */
    private boolean start(BluetoothGatt source, int attempt) {
        byte[] command;
        if (protocol.equals("obc")) {
            // OBC startup command
            command = new byte[]{4, 1, 2, 'o', 'f', 0, 9, 1, 2, 3, '0', '1', '3', '4', '8', 'E'};
        } else {
            // Names containing "click", in any case, try the entries in a different order.
            int[] timings = name.toLowerCase(Locale.ROOT).contains("click")
                    ? new int[]{0x203, 0x103, 0x104} : new int[]{0x103, 0x104, 0x203};
            int measurement = timings[attempt];
            // The value is appended high byte first, so 0x104 ends the command with bytes 0x01,
            // 0x04.
            command = new byte[]{'R', 'i', 'd', 'e', 'O', 'n', (byte) (measurement >> 8), (byte) measurement};
        }
        write.setWriteType((write.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        write.setValue(command);
        if (!source.writeCharacteristic(write)) return false;
        // Zwift controllers: retry with the next startup command until input arrives
        if (protocol.equals("zwift") && attempt < 2) ui.postDelayed(() -> {
            // Each retry checks the link is unchanged and no input arrived; a retry that cannot be
            // written ends the connection.
            if (source == gatt && !input && !start(source, attempt + 1)) fail("Controller startup failed.");
        }, 2500);
        return true;
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt source, BluetoothGattDescriptor descriptor, int callbackStatus) {
        dispatch(source, () -> {
            // A write whose completion never arrives leaves setup to the 20-second timeout.
            if (callbackStatus == BluetoothGatt.GATT_SUCCESS) next(source);
            else fail("Device refused notifications.");
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt source, BluetoothGattCharacteristic characteristic, int callbackStatus) {
        // Success needs no action; only a failure posts a teardown.
        if (callbackStatus != BluetoothGatt.GATT_SUCCESS) {
            dispatch(source, () -> fail("Controller refused startup."));
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt source, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Reports shorter than two or longer than 128 bytes are discarded before any work is
        // posted.
        if (value == null || value.length < 2 || value.length > 128) return;
        // Snapshot taken on the callback thread so the posted work sees these bytes even if the
        // characteristic's value changes first.
        byte[] bytes = value.clone();
        dispatch(source, () -> {
            if (!ready) return;
            boolean heartRate = slot.equals("hr");
            // Zwift button reports start with 0x23/0x07/0x37, OBC ones with 1; a 16-bit heart rate needs a third byte
            if (!heartRate && protocol.equals("zwift")) {
                if (bytes[0] != 0x23 && bytes[0] != 0x07 && bytes[0] != 0x37) return;
            } else if (!heartRate && protocol.equals("obc") && bytes[0] != 1) {
                return;
            } else if (heartRate && (bytes[0] & 1) != 0 && bytes.length < 3) {
                return;
            }
            if (heartRate) {
                // Flag bit 0 selects a 16-bit little-endian rate: bytes 0x01, 0x2c, 0x01 give 44 +
                // 256 = 300 bpm; flags 0x00 with 0x48 give 72.
                int bpm = bytes[1] & 0xff;
                if ((bytes[0] & 1) != 0) bpm += (bytes[2] & 0xff) << 8;
                status.accept(name + " · " + bpm + " bpm");
            } else if (!input) {
                status.accept(name + " · receiving button input");
            }
            input = true;
            if (epoch.isEmpty()) return;
            try {
                if (heartRate) events.clear();
                // Controller events keep order; the 13th pending one pushes out the oldest.
                if (events.size() >= 12) events.remove();
                events.add(new JSONObject()
                        .put("source", slot)
                        .put("id", id)
                        .put("key", heartRate ? "hr/measurement" : "controller/buttons")
                        .put("bytes", TrainerGatt.bytes(bytes)));
            } catch (JSONException ignored) {
                // The event is dropped; live input keeps flowing
            }
        });
    }

    boolean attached() {
        return gatt != null;
    }

    void owner(String epochId) {
        // A new epoch discards events queued under the old one; passing the same epoch again keeps
        // them.
        if (!epoch.equals(epochId)) {
            epoch = epochId;
            events.clear();
        }
    }

    void collect(JSONObject state, JSONArray telematics) throws JSONException {
        if (!ready) return;
        // Reports name, protocol and id under the slot key, then moves events into telematics
        // until it holds 64 entries, counting ones already there; the rest stay queued for the
        // next call.
        state.put(slot, new JSONObject().put("name", name).put("protocol", protocol).put("id", id));
        while (!events.isEmpty() && telematics.length() < 64) telematics.put(events.remove());
    }
}
