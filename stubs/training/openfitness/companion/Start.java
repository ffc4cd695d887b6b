/*
 * The start command, `mvn -q test -Dtest=Start`: Robolectric hosts the app on a stand-in phone, and
 * this does the host's and the user's part. It grants the Bluetooth permissions, turns Bluetooth
 * on, puts a trainer, a heart-rate strap and a controller in range, launches MainActivity, picks
 * each device in its slot, prints the screen, then calls the page bridge once as the page would.
 */
package training.openfitness.companion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    // The host's part: Bluetooth on, with the permissions the app asks for granted
    static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        app.getSystemService(BluetoothManager.class).getAdapter().enable();
        return app;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // The user's part: tap the slot's button, wait out the scan, pick the device by its name
    static void pick(Activity activity, int button, StandInDevice device) {
        activity.findViewById(button).performClick();
        idle(4000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(device.device.getName()));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static MainActivity.Bridge bridge(Activity activity) {
        return (MainActivity.Bridge) shadowOf((WebView) activity.findViewById(R.id.page)).getJavascriptInterface("companion");
    }

    @Test
    public void start() {
        Application app = phone();
        StandInTrainer trainer = new StandInTrainer("Trainer", true);
        StandInStrap strap = new StandInStrap("Strap");
        StandInController controller = new StandInController("Controller", "zwift");
        for (StandInDevice device : new StandInDevice[] {trainer, strap, controller}) device.inRange(app);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        pick(activity, R.id.trainer, trainer);
        pick(activity, R.id.heart_rate, strap);
        pick(activity, R.id.controller, controller);
        idle(0);
        trainer.ride(180, 85);
        strap.beat(72);
        controller.press(1);
        idle(1000);
        for (int id : new int[] {R.id.trainer_status, R.id.heart_rate_status, R.id.controller_status, R.id.metrics}) System.out.println(text(activity, id));
        MainActivity.Bridge bridge = bridge(activity);
        System.out.println("poll: " + bridge.poll("1"));
        System.out.println("command [0]: " + bridge.command("1", "[0]"));
    }
}
