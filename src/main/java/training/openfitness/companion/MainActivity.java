/*
 * The launcher: one trainer slot and two accessory slots, each a button that picks a device by a
 * four-second BLE scan (or closes the connected one) and a status line, plus the live metrics and
 * the training page, which reaches the slots through the "companion" JavaScript bridge.
 */
package training.openfitness.companion;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one TrainerGatt and two Accessory slots, and touches them only on the main thread: button
 * taps, the tick, the scan timeout and every Bridge call all run there.
 */
public final class MainActivity extends Activity {
    // Slot numbers, also the request codes of the permission requests made while picking for a slot
    private static final int TRAINER = 0, HEART_RATE = 1, CONTROLLER = 2;

    /**
     * Main-looper handler that carries the once-a-second tick and the four-second scan timeout, so
     * both run on the same thread as the slot objects.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TrainerGatt trainer;
    private Accessory hr, controller;
    /**
     * Indexed by slot number, so the order built in onCreate must stay TRAINER, HEART_RATE,
     * CONTROLLER.
     */
    private TextView[] statuses;
    private TextView metrics;

    /**
     * Runs the trainer's command watchdog and refreshes the metrics once a second, so values older
     * than five seconds clear.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            trainer.watchdog();
            showMetrics();
            // The tick reposts itself, so it keeps running until onDestroy removes it from the
            // handler.
            ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The array order matches the slot constants, so statuses[slot] is that slot's status
        // line.
        statuses = new TextView[] {findViewById(R.id.trainer_status), findViewById(R.id.heart_rate_status), findViewById(R.id.controller_status)};
        metrics = findViewById(R.id.metrics);
        trainer = new TrainerGatt(this, new TrainerGatt.Listener() {
            @Override
            public void changed() {
                showMetrics();
            }

            @Override
            public void status(String message) {
                statuses[TRAINER].setText(message);
            }
        });
        hr = new Accessory(this, "hr", statuses[HEART_RATE]::setText);
        controller = new Accessory(this, "controller", statuses[CONTROLLER]::setText);
        findViewById(R.id.trainer).setOnClickListener(view -> tap(TRAINER));
        findViewById(R.id.heart_rate).setOnClickListener(view -> tap(HEART_RATE));
        findViewById(R.id.controller).setOnClickListener(view -> tap(CONTROLLER));

        WebView page = findViewById(R.id.page);
        page.getSettings().setJavaScriptEnabled(true);
        page.addJavascriptInterface(new Bridge(), "companion");
        page.loadUrl(getString(R.string.page_url));
        // The first tick runs one second after creation; from then on it repeats through its own
        // repost.
        ui.postDelayed(tick, 1000);
    }

    @Override
    protected void onDestroy() {
        ui.removeCallbacks(tick);
        // Closes every slot by walking 0 to 2, which relies on the three slot constants being
        // consecutive.
        for (int slot = TRAINER; slot <= CONTROLLER; slot++) close(slot);
        super.onDestroy();
    }

    private void showMetrics() {
        Integer power = trainer.livePower(), cadence = trainer.liveCadence();
        // A missing value shows as a dash. For example, power 215 with cadence null reads "215 W ·
        // – rpm".
        metrics.setText((power == null ? "–" : power) + " W · " + (cadence == null ? "–" : cadence) + " rpm");
    }

    private Accessory accessory(int slot) {
        // Any slot other than HEART_RATE maps to the controller, TRAINER included, so callers must
        // handle TRAINER before calling this.
        return slot == HEART_RATE ? hr : controller;
    }

    private boolean owns(int slot, BluetoothDevice device) {
        return slot == TRAINER ? trainer.owns(device) : accessory(slot).owns(device);
    }

    private void close(int slot) {
        if (slot != TRAINER) {
            accessory(slot).close();
            return;
        }
        trainer.close();
        // Only the trainer's status line is reset here; the accessories report their own status
        // through the setter they were given.
        statuses[TRAINER].setText(R.string.disconnected);
    }

    // A connected slot's button closes it; otherwise it picks a device for the slot.
    private void tap(int slot) {
        // The trainer counts as connected while device() is a non-empty string; accessories answer
        // through attached().
        if (slot == TRAINER ? !trainer.device().isEmpty() : accessory(slot).attached()) close(slot);
        else pick(slot);
    }

    private void pick(int slot) {
        // Android 12 (S) and later needs the scan and connect permissions; older versions need
        // fine location for LE scans.
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> missing = new ArrayList<>();
        for (String permission : needed) if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        if (!missing.isEmpty()) {
            // Using the slot as the request code lets onRequestPermissionsResult resume picking
            // for the same slot.
            requestPermissions(missing.toArray(new String[0]), slot);
            return;
        }
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            statuses[slot].setText("Turn on Bluetooth.");
            return;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // A set drops the repeated advertisements of one device and keeps first-seen order, which
        // is the order the dialog lists.
        Set<BluetoothDevice> found = new LinkedHashSet<>();
        ScanCallback collect = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                found.add(result.getDevice());
            }
        };
        statuses[slot].setText("Searching…");
        scanner.startScan(collect);
        // After four seconds the scan stops, and whatever was collected becomes the choice list.
        ui.postDelayed(() -> {
            scanner.stopScan(collect);
            if (found.isEmpty()) {
                statuses[slot].setText("No devices found.");
                return;
            }
            List<BluetoothDevice> devices = new ArrayList<>(found);
            String[] names = new String[devices.size()];
            for (int i = 0; i < names.length; i++) {
                String name = devices.get(i).getName();
                // A device with no advertised name is listed by its address instead.
                names[i] = name == null ? devices.get(i).getAddress() : name;
            }
            // names and devices share indexes, so the tapped row "which" selects the matching
            // device.
            new AlertDialog.Builder(this).setItems(names, (dialog, which) -> connect(slot, devices.get(which))).show();
        }, 4000);
    }

    @Override
    public void onRequestPermissionsResult(int slot, String[] permissions, int[] results) {
        // An interrupted request answers with no results, which counts as denied
        boolean granted = results.length > 0;
        // Every result must be granted. For example, [DENIED, GRANTED] leaves granted false.
        for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
        // On grant, pick runs again from the start: it rechecks the permissions and then checks
        // that Bluetooth is on before scanning.
        if (granted) pick(slot);
        else statuses[slot].setText("Bluetooth permission is needed to find devices.");
    }

    // A device is connected in one slot at a time: it is first closed wherever else it is.
    private void connect(int slot, BluetoothDevice device) {
        // For example, picking the connected trainer for the controller slot closes the trainer
        // slot first, leaving its status "Disconnected".
        for (int other = TRAINER; other <= CONTROLLER; other++) if (other != slot && owns(other, device)) close(other);
        if (slot == TRAINER) trainer.connect(device);
        else accessory(slot).connect(device);
    }

    /**
     * The training page's view of the slots. Its calls arrive on a background thread, so each one
     * runs on the main looper, where the slots live, and waits for the answer.
     */
    final class Bridge {
        @JavascriptInterface
        public String poll(String epoch) {
            return onUi(() -> {
                // Each slot is given the caller's epoch before any state is read, so a new epoch
                // reaches the trainer before this answer is built.
                trainer.owner(epoch);
                hr.owner(epoch);
                controller.owner(epoch);
                JSONObject state = new JSONObject();
                if (!trainer.device().isEmpty()) state.put("trainer", new JSONObject().put("name", trainer.device()).put("capabilities", trainer.capabilities()));
                // The trainer's drained events come first; each accessory then adds its state and
                // events to the same objects.
                JSONArray telematics = trainer.drain();
                hr.collect(state, telematics);
                controller.collect(state, telematics);
                return new JSONObject().put("state", state).put("telematics", telematics).toString();
            });
        }

        @JavascriptInterface
        public boolean command(String epoch, String bytes) {
            return onUi(() -> {
                trainer.owner(epoch);
                try {
                    // Text that is not a JSON array is answered with false rather than an
                    // exception.
                    return trainer.command(new JSONArray(bytes));
                } catch (JSONException notAnArray) {
                    return false;
                }
            });
        }

        private <T> T onUi(Callable<T> work) {
            // runOnUiThread runs the task at once when already on the main thread, and otherwise
            // posts it. get then blocks the bridge thread until the task finishes, and an
            // exception thrown by the work is rethrown wrapped in IllegalStateException.
            FutureTask<T> task = new FutureTask<>(work);
            runOnUiThread(task);
            try {
                return task.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
