package training.openfitness.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static training.openfitness.companion.Start.bridge;
import static training.openfitness.companion.Start.idle;
import static training.openfitness.companion.Start.pick;
import static training.openfitness.companion.Start.text;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity launch(StandInDevice... inRange) {
        Application app = Start.phone();
        for (StandInDevice device : inRange) device.inRange(app);
        return Robolectric.setupActivity(MainActivity.class);
    }

    private static MainActivity connected(int button, StandInDevice device) {
        MainActivity activity = launch(device);
        pick(activity, button, device);
        idle(0);
        return activity;
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Trainer Heart rate Controller", text(activity, R.id.trainer) + " " + text(activity, R.id.heart_rate) + " " + text(activity, R.id.controller));
        for (int id : new int[] {R.id.trainer_status, R.id.heart_rate_status, R.id.controller_status}) assertEquals("Disconnected", text(activity, id));
        WebView page = activity.findViewById(R.id.page);
        assertEquals("http://localhost:8080/", shadowOf(page).getLastLoadedUrl());
        assertNotNull(bridge(activity));
    }

    @Test
    public void pickingNeedsPermissionBluetoothAndADevice() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String[] needed = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        activity.findViewById(R.id.trainer).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(needed, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, needed, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Bluetooth permission is needed to find devices.", text(activity, R.id.trainer_status));

        Application app = activity.getApplication();
        shadowOf(app).grantPermissions(needed);
        activity.onRequestPermissionsResult(1, needed, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Turn on Bluetooth.", text(activity, R.id.heart_rate_status));

        app.getSystemService(BluetoothManager.class).getAdapter().enable();
        activity.findViewById(R.id.controller).performClick();
        assertEquals("Searching…", text(activity, R.id.controller_status));
        idle(4000);
        assertEquals("No devices found.", text(activity, R.id.controller_status));
    }

    @Test
    public void trainerConnects() {
        StandInTrainer meter = new StandInTrainer("Meter", false), trainer = new StandInTrainer("Trainer", true);
        MainActivity activity = launch(meter, trainer);
        pick(activity, R.id.trainer, meter);
        idle(0);
        assertEquals("This device has no supported cycling measurements.", text(activity, R.id.trainer_status));
        pick(activity, R.id.trainer, trainer);
        assertEquals("Connecting to Trainer…", text(activity, R.id.trainer_status));
        idle(0);
        assertEquals("Trainer connected", text(activity, R.id.trainer_status));
        trainer.drop();
        idle(0);
        assertEquals("Trainer disconnected. Select it again to reconnect.", text(activity, R.id.trainer_status));
    }

    @Test
    public void liveMetricsClearWhenStale() {
        StandInTrainer trainer = new StandInTrainer("Trainer", true);
        MainActivity activity = connected(R.id.trainer, trainer);
        trainer.ride(215, 88);
        idle(1000);
        assertEquals("215 W · 88 rpm", text(activity, R.id.metrics));
        idle(5000);
        assertEquals("– W · – rpm", text(activity, R.id.metrics));
    }

    @Test
    public void trainerCommandsThroughTheBridge() {
        StandInTrainer trainer = new StandInTrainer("Trainer", true);
        MainActivity activity = connected(R.id.trainer, trainer);
        MainActivity.Bridge bridge = bridge(activity);
        assertTrue(bridge.command("1", "[0]"));
        assertArrayEquals(new byte[] {0}, trainer.received.get(0));
        idle(0);
        assertFalse(bridge.command("1", "[4, 101]"));
        assertFalse(bridge.command("1", "[5, 209, 7]"));
        assertFalse(bridge.command("1", "[17, 0, 0, 197, 9, 0, 0]"));
        assertFalse(bridge.command("1", "[8, 3]"));
        assertFalse(bridge.command("1", "[0, 0, 0, 0, 0, 0, 0, 0]"));
        assertFalse(bridge.command("1", "[256]"));
        assertFalse(bridge.command("1", "[9]"));
        assertFalse(bridge.command("1", "power"));
        trainer.silent = true;
        assertTrue(bridge.command("1", "[5, 200, 0]"));
        assertFalse(bridge.command("1", "[7]"));
        idle(4000);
        assertEquals("The trainer stopped confirming commands. Reconnect it.", text(activity, R.id.trainer_status));

        // Control lost by machine status 0xff: closing sends no stop
        trainer.silent = false;
        pick(activity, R.id.trainer, trainer);
        idle(0);
        assertTrue(bridge.command("1", "[0]"));
        idle(0);
        trainer.status(0xff);
        idle(0);
        int writes = trainer.received.size();
        activity.findViewById(R.id.trainer).performClick();
        idle(1000);
        assertEquals(writes, trainer.received.size());
        assertEquals("Disconnected", text(activity, R.id.trainer_status));
    }

    @Test
    public void newOwnerStopsTheTrainerFirst() {
        StandInTrainer trainer = new StandInTrainer("Trainer", true);
        MainActivity activity = connected(R.id.trainer, trainer);
        MainActivity.Bridge bridge = bridge(activity);
        bridge.command("1", "[0]");
        idle(0);
        bridge.poll("2");
        assertArrayEquals(new byte[] {8, 1}, trainer.received.get(1));
        idle(0);
        assertTrue(bridge.command("2", "[0]"));
        idle(0);
        trainer.result = 3;
        bridge.poll("3");
        idle(0);
        assertEquals("Trainer did not confirm stop. Reconnect it.", text(activity, R.id.trainer_status));
    }

    @Test
    public void trainerRelay() throws Exception {
        StandInTrainer trainer = new StandInTrainer("Trainer", true);
        MainActivity activity = connected(R.id.trainer, trainer);
        trainer.ride(100, 80);
        idle(0);
        JSONObject first = new JSONObject(bridge(activity).poll("1"));
        JSONObject state = first.getJSONObject("state").getJSONObject("trainer");
        assertEquals("Trainer", state.getString("name"));
        assertEquals("[2,64,0,0,12,32,0,0]", state.getJSONObject("capabilities").getJSONArray("1826/2acc").toString());
        assertEquals("Stand-in".length(), state.getJSONObject("capabilities").getJSONArray("180a/2a29").length());
        assertEquals(0, first.getJSONArray("telematics").length());
        trainer.ride(100, 80);
        idle(0);
        JSONObject event = new JSONObject(bridge(activity).poll("1")).getJSONArray("telematics").getJSONObject(0);
        assertEquals("1826/2ad2", event.getString("key"));
        assertEquals("[69,0,160,0,100,0]", event.getJSONArray("bytes").toString());
    }

    @Test
    public void heartRate() throws Exception {
        StandInStrap strap = new StandInStrap("Strap");
        MainActivity activity = connected(R.id.heart_rate, strap);
        MainActivity.Bridge bridge = bridge(activity);
        bridge.poll("1");
        strap.beat(72);
        idle(0);
        assertEquals("Strap · 72 bpm", text(activity, R.id.heart_rate_status));
        strap.beat(300);
        idle(0);
        assertEquals("Strap · 300 bpm", text(activity, R.id.heart_rate_status));
        JSONObject answer = new JSONObject(bridge.poll("1"));
        JSONArray telematics = answer.getJSONArray("telematics");
        assertEquals(1, telematics.length());
        JSONObject event = telematics.getJSONObject(0);
        assertEquals("hr/measurement", event.getString("key"));
        assertEquals("hr", event.getString("source"));
        assertEquals(answer.getJSONObject("state").getJSONObject("hr").getString("id"), event.getString("id"));
        assertEquals("[1,44,1]", event.getJSONArray("bytes").toString());
    }

    @Test
    public void controller() throws Exception {
        StandInController pad = new StandInController("Pad", "zwift"), click = new StandInController("Click", "zwift");
        StandInController obc = new StandInController("Remote", "obc"), other = new StandInController("Lamp", "none");
        MainActivity activity = launch(pad, click, obc, other);
        pick(activity, R.id.controller, pad);
        idle(0);
        assertEquals("RideOn\u0001\u0003", new String(pad.received.get(0), "ISO-8859-1"));
        idle(2500);
        assertEquals("RideOn\u0001\u0004", new String(pad.received.get(1), "ISO-8859-1"));
        idle(7500);
        assertEquals(3, pad.received.size());
        MainActivity.Bridge bridge = bridge(activity);
        bridge.poll("1");
        pad.press(1);
        idle(0);
        assertEquals("Pad · receiving button input", text(activity, R.id.controller_status));
        assertEquals("controller/buttons", new JSONObject(bridge.poll("1")).getJSONArray("telematics").getJSONObject(0).getString("key"));

        activity.findViewById(R.id.controller).performClick();
        pick(activity, R.id.controller, click);
        idle(0);
        assertEquals("RideOn\u0002\u0003", new String(click.received.get(0), "ISO-8859-1"));
        activity.findViewById(R.id.controller).performClick();
        pick(activity, R.id.controller, obc);
        idle(0);
        assertArrayEquals(new byte[] {4, 1, 2, 'o', 'f', 0, 9, 1, 2, 3, '0', '1', '3', '4', '8', 'E'}, obc.received.get(0));
        activity.findViewById(R.id.controller).performClick();
        pick(activity, R.id.controller, other);
        idle(0);
        assertEquals("Unsupported device service.", text(activity, R.id.controller_status));
    }

    @Test
    public void disconnecting() throws Exception {
        StandInTrainer trainer = new StandInTrainer("Trainer", true);
        StandInStrap strap = new StandInStrap("Strap");
        Application app = Start.phone();
        trainer.inRange(app);
        strap.inRange(app);
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = launched.get();
        pick(activity, R.id.heart_rate, strap);
        idle(0);
        activity.findViewById(R.id.heart_rate).performClick();
        assertEquals("Disconnected", text(activity, R.id.heart_rate_status));
        assertFalse(new JSONObject(bridge(activity).poll("1")).getJSONObject("state").has("hr"));

        pick(activity, R.id.trainer, trainer);
        idle(0);
        pick(activity, R.id.controller, trainer);
        assertEquals("Disconnected", text(activity, R.id.trainer_status));
        assertEquals("Connecting to Trainer…", text(activity, R.id.controller_status));
        pick(activity, R.id.heart_rate, strap);
        idle(0);
        launched.destroy();
        idle(1000);
        for (StandInDevice device : new StandInDevice[] {trainer, strap}) {
            for (BluetoothGatt gatt : shadowOf(device.device).getBluetoothGatts()) assertTrue(shadowOf(gatt).isClosed());
        }
    }
}
