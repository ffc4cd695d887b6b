package training.openfitness.companion;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TrainerGatt extends BluetoothGattCallback {
    interface Listener { void changed(); void status(String message); }
    private static final Set<String> KEYS = new HashSet<>(Arrays.asList(
        "1826/2acc", "1826/2ad2", "1826/2ad6", "1826/2ad8",
        "1826/2ad9", "1826/2ada", "1818/2a63", "1818/2a65",
        "1816/2a5b", "1816/2a5c", "180a/2a29", "180a/2a24"));
    static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Context context; private final Listener listener; private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Runnable> setup = new ArrayDeque<>(); private final Map<String, BluetoothGattCharacteristic> allowed = new HashMap<>();
    private final ArrayDeque<JSONObject> events = new ArrayDeque<>(); private BluetoothGatt link; private JSONObject caps = new JSONObject();
    private boolean ready, control, releasing; private String name = "", epoch = ""; private int watts, cadence, pending = -1; private long deadline, powerAt, cadenceAt;

    TrainerGatt(Context context, Listener listener) { this.context = context; this.listener = listener; }

    private static int word(byte[] value, int offset) { return (value[offset] & 255) | ((value[offset + 1] & 255) << 8); }
    // Walks the flag-controlled optional fields to find cadence and power.
    private void readMetrics(String key, byte[] value) {
        if (value.length < 2) return;
        long now = SystemClock.elapsedRealtime();
        if (key.equals("1818/2a63") && value.length >= 4) { watts = (short) word(value, 2); powerAt = now; return; }
        if (!key.equals("1826/2ad2")) return;
        int flags = word(value, 0), offset = 2;
        if ((flags & 1) == 0) offset += 2;
        if ((flags & 2) != 0) offset += 2;
        if ((flags & 4) != 0) { if (value.length < offset + 2) return; cadence = Math.round(word(value, offset) / 2f); cadenceAt = now; offset += 2; }
        if ((flags & 8) != 0) offset += 2;
        if ((flags & 16) != 0) offset += 3;
        if ((flags & 32) != 0) offset += 2;
        if ((flags & 64) != 0 && value.length >= offset + 2) { watts = (short) word(value, offset); powerAt = now; }
    }
    Integer livePower() { return powerAt > 0 && SystemClock.elapsedRealtime() - powerAt < 5000 ? watts : null; }
    Integer liveCadence() { return cadenceAt > 0 && SystemClock.elapsedRealtime() - cadenceAt < 5000 ? cadence : null; }
    static String shortId(UUID id) {
        String full = id.toString();
        return full.startsWith("0000") && full.endsWith("-0000-1000-8000-00805f9b34fb") ? full.substring(4, 8) : "";
    }
    static JSONArray bytes(byte[] value) {
        JSONArray out = new JSONArray();
        for (byte item : value) out.put(item & 255);
        return out;
    }
    private static String key(BluetoothGattCharacteristic characteristic) { return shortId(characteristic.getService().getUuid()) + "/" + shortId(characteristic.getUuid()); }
    private void onMain(BluetoothGatt gatt, Runnable work) { main.post(() -> { if (link == gatt) work.run(); }); }
    boolean owns(BluetoothDevice device) { return link != null && link.getDevice().equals(device); }

    void connect(BluetoothDevice device) {
        close();
        name = device.getName() == null ? "Smart trainer" : device.getName();
        BluetoothGatt gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        link = gatt;
        if (gatt == null) { close(); listener.status("Could not connect. Wake your trainer and try again."); return; }
        listener.status("Connecting to " + name + "…");
        main.postDelayed(() -> { if (link == gatt && !ready) fail("Trainer setup timed out."); }, 20000);
    }
    private void fail(String message) { close(); listener.status(message); }
    void close() {
        BluetoothGatt gatt = link;
        if (gatt != null) {
            if (control || pending >= 0) send(new byte[] {8, 1});
            link = null;
            main.postDelayed(() -> { gatt.disconnect(); gatt.close(); }, 220);
        }
        ready = control = releasing = false; epoch = ""; powerAt = cadenceAt = 0;
        setup.clear(); allowed.clear(); events.clear(); caps = new JSONObject(); name = ""; pending = -1; listener.changed();
    }

    @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
        onMain(gatt, () -> {
            if (state == BluetoothGatt.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) fail("Trainer service discovery failed.");
            } else if (state == BluetoothGatt.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                fail("Trainer disconnected. Select it again to reconnect.");
            }
        });
    }
    // Queues one subscribe or read per supported characteristic; next() runs them one at a time.
    @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        onMain(gatt, () -> {
            if (status != BluetoothGatt.GATT_SUCCESS) { fail("Could not discover trainer services."); return; }
            for (BluetoothGattService service : gatt.getServices()) for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                String id = key(characteristic); if (!KEYS.contains(id)) continue;
                int properties = characteristic.getProperties(); if (id.equals("1826/2ad9") && (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) continue;
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC);
                if (descriptor != null && (properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) setup.add(() -> {
                    descriptor.setValue((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.setCharacteristicNotification(characteristic, true) || !gatt.writeDescriptor(descriptor)) next();
                });
                else if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0 && !id.equals("1826/2ad9")) setup.add(() -> { if (!gatt.readCharacteristic(characteristic)) next(); });
            }
            next();
        });
    }
    private void next() {
        if (setup.isEmpty()) {
            if (!caps.has("1826/2ad2") && !caps.has("1818/2a63") && !caps.has("1816/2a5b")) { fail("This device has no supported cycling measurements."); return; }
            ready = true; listener.changed(); listener.status(name + " connected");
        } else setup.remove().run();
    }
    private void record(BluetoothGattCharacteristic characteristic, byte[] value) { try { allowed.put(key(characteristic), characteristic); caps.put(key(characteristic), bytes(value)); } catch (JSONException ignored) {} }
    @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) { onMain(gatt, () -> { if (status == BluetoothGatt.GATT_SUCCESS) record(descriptor.getCharacteristic(), new byte[0]); next(); }); }
    @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone(); onMain(gatt, () -> { if (status == BluetoothGatt.GATT_SUCCESS && value.length <= 80) record(characteristic, value); next(); }); }
    @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { byte[] raw = characteristic.getValue(); if (raw == null) return; byte[] value = raw.clone(); onMain(gatt, () -> {
        if (!ready || value.length > 80) return;
        String key = key(characteristic); readMetrics(key, value);
        if (key.equals("1826/2ad9")) {
            // Response frame: 0x80, request opcode, result code.
            if (value.length < 3 || (value[0] & 255) != 128 || (value[1] & 255) != pending) return;
            if (pending == 0) control = value[2] == 1;
            pending = -1;
            if (releasing) { if (value[2] != 1) fail("Trainer did not confirm stop. Reconnect it."); else { releasing = false; control = false; } return; }
        }
        if (key.equals("1826/2ada") && value.length > 0 && (value[0] & 255) == 0xff) control = false;
        if (!epoch.isEmpty() && !releasing) try { if (events.size() >= 48) events.remove(); events.add(new JSONObject().put("key", key).put("bytes", bytes(value))); } catch (JSONException ignored) {}
    }); }
    @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { if (status != BluetoothGatt.GATT_SUCCESS) onMain(gatt, () -> fail("Trainer declined a Bluetooth write. Reconnect it.")); }
    private boolean send(byte[] value) { BluetoothGattCharacteristic characteristic = allowed.get("1826/2ad9"); if (link == null || characteristic == null) return false; characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); characteristic.setValue(value); return link.writeCharacteristic(characteristic); }
    // Accepts only known opcodes with their expected length and value limits.
    private static boolean valid(byte[] value) {
        if (value.length == 0) return false; int op = value[0] & 255;
        if (op == 0 || op == 1 || op == 7) return value.length == 1;
        if (op == 4) return value.length == 2 && (value[1] & 255) <= 100;
        if (op == 5) return value.length == 3 && ((value[1] & 255) + (value[2] & 255) * 256) <= 2000;
        if (op == 17) return value.length == 7 && Math.abs((short) ((value[3] & 255) + (value[4] & 255) * 256)) <= 2500;
        if (op == 18) return value.length == 3;
        return op == 8 && value.length == 2 && (value[1] == 1 || value[1] == 2);
    }
    boolean command(JSONArray command) throws JSONException { if (!ready || epoch.isEmpty() || releasing || pending >= 0 || command.length() > 7) return false; byte[] value = new byte[command.length()]; for (int i = 0; i < value.length; i++) { int item = command.getInt(i); if (item < 0 || item > 255) return false; value[i] = (byte) item; } if (!valid(value) || !send(value)) { if (!valid(value)) return false; fail("Trainer could not accept a command."); return false; } pending = value[0] & 255; deadline = SystemClock.elapsedRealtime() + 3500; return true; }
    void owner(String value) {
        if (value.equals(epoch)) return; boolean mustRelease = !epoch.isEmpty() && (control || pending >= 0); epoch = value; events.clear(); if (!mustRelease || releasing) return;
        if (!send(new byte[] {8, 1})) { fail("Trainer control ended. Reconnect to continue."); return; } releasing = true; pending = 8; deadline = SystemClock.elapsedRealtime() + 3000;
    }
    void watchdog() { if (pending >= 0 && SystemClock.elapsedRealtime() > deadline) fail("The trainer stopped confirming commands. Reconnect it."); }
    String device() { return ready ? name : ""; }
    JSONObject capabilities() { return ready ? caps : new JSONObject(); }
    JSONArray drain() { JSONArray values = new JSONArray(); while (!events.isEmpty()) values.put(events.remove()); return values; }
}
