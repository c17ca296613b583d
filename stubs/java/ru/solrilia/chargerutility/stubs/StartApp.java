/*
 * Starts the app as a user does, with the device stand-ins around it: the launcher screen under
 * Robolectric, Bluetooth on and allowed, the server stand-in answering its network calls, one
 * scan run to its end. Saves a picture of the screen as
 * target/start-home.png and prints the screen's texts. Not a test (the name keeps it out of the
 * suite); run it with
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package ru.solrilia.chargerutility.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.solrilia.chargerutility.DeviceHomeActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The servers the app talks to, and the devices near the phone.
        StubServers.start();
        StubBle.add("A4:C1:38:5E:11:01", new StubJbdBoard());
        StubBle.add("D8:3B:DA:00:A1:55", new StubAntBoard(false));
        // A NIU adapter is listed with the BMS (DeviceDiscovery.category) and opens the charger
        // screen; under a charger kind's name the same stand-in is listed in the charger card.
        StubBle.add("C4:7F:51:00:7A:1C", new StubCharger("NIU_BMS-7A1C"));
        StubBle.add("C4:7F:51:00:01:02", new StubCharger("HWCDQ-0102"));

        Activity home = Robolectric.buildActivity(DeviceHomeActivity.class).setup().get();
        // The scan stops by itself after 12 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));

        File picture = new File("target/start-home.png");
        save(home.getWindow().getDecorView(), picture);
        System.out.println("Screen picture: " + picture.getAbsolutePath());
        System.out.println("Screen texts:");
        print(home.getWindow().getDecorView());
    }

    public static void save(View view, File file) throws Exception {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
