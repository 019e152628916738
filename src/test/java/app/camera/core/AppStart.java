package app.camera.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.camera.PtpCamera;
import standin.rpc.RpcCamera;
import standin.camera.StandInCamera;

/**
 * The app's start under Robolectric, its host here: starts the stand-in camera (model from
 * -Dcamera=nikon|nikonz|canon|canon2000d|canonm50|canon5d3|canonr|canon80d|sony, default nikon;
 * PTP/IP on 127.0.0.1:15740, or as a USB device with -Dusb; -Dcamera=rpc is the HTTP JSON-RPC
 * camera, found by SSDP on 127.0.0.1:1900), points the camera-host setting at
 * it, launches MainActivity, runs the main looper until the app has connected (or 20 s passed)
 * and prints the camera screen, each visible view with its id, class, text and enabled state.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String model = System.getProperty("camera", "nikon");
        if (model.equals("rpc")) {
            startRpc();
            return;
        }
        if (System.getProperty("usb") != null)
            StandInCamera.attachUsb(RuntimeEnvironment.getApplication(), model);
        else
            StandInCamera.startPtpIp(model);
        PtpCamera camera = StandInCamera.camera();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("camera_host", "127.0.0.1").commit();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView status = activity.findViewById(R.id.tv_status);
            String notConnected = activity.getString(R.string.not_connected);
            long end = System.currentTimeMillis() + 20000;
            boolean connected = false;
            while (!connected && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                connected = camera.isSessionOpen() && !notConnected.contentEquals(status.getText());
            }
            // let a few live-view frames come in
            for (int i = 0; connected && i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            System.out.println("=== stand-in camera: " + camera.manufacturer + " " + camera.model
                    + (connected ? ", app connected" : ", app not connected") + ", "
                    + camera.opsRun().size() + " operations received ===");
            System.out.println("=== camera screen ===");
            print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        } finally {
            StandInCamera.stop();
        }
    }

    private void startRpc() throws Exception {
        RpcCamera camera = new RpcCamera(1900);
        camera.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("camera_host", "127.0.0.1").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.tv_status);
        String notConnected = activity.getString(R.string.not_connected);
        // until the app has connected (or 20 s passed), then a little more for live view
        long end = System.currentTimeMillis() + 20000;
        int after = 0;
        while (System.currentTimeMillis() < end && after < 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            if (!notConnected.contentEquals(status.getText()))
                after++;
        }
        System.out.println("=== camera calls: " + camera.calls);
        System.out.println("=== camera screen ===");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = Integer.toHexString(view.getId());
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                + text + (view.isEnabled() ? "" : " (disabled)"));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
