/*
 * The start method picks the PTP or JSON-RPC path by system property. Both paths set the host
 * preference and the phone address before the activity is built, then poll by advancing the main
 * looper and sleeping so that the app's other threads can also run. The PTP path shoots on the
 * camera through takePicture, while the RPC path has the app shoot through appCapture. Both paths
 * check the shot in showPicture, then dump the view tree with print.
 */
package app.camera.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrovik.ptpandroid.ObjectCache;
import com.ralrovik.ptpandroid.PtpObjectInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import app.exif.ExifInfo;

import standin.camera.PtpCamera;
import standin.rpc.RpcCamera;
import standin.camera.StandInCamera;

/**
 * The app's start under Robolectric, its host here: starts the stand-in camera (model from
 * -Dcamera=nikon|nikonz|canon|canon2000d|canonm50|canon5d3|canonr|canon80d|sony, default nikon;
 * PTP/IP on 127.0.0.1:15740, or as a USB device with -Dusb; -Dcamera=rpc is the HTTP JSON-RPC
 * camera, found by SSDP on 127.0.0.1:1900), points the camera-host setting at
 * it, launches MainActivity, runs the main looper until the app has connected (or 20 s passed),
 * takes a picture and prints what the app made of it, then prints the camera screen, each
 * visible view with its id, class, text (an image view's icon) and enabled state.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String model = System.getProperty("camera", "nikon");
        // The RPC camera is handled wholly by startRpc, which also skips the StandInCamera stop in
        // the finally below.
        if (model.equals("rpc")) {
            startRpc();
            return;
        }
        // Only the presence of -Dusb matters, not its value.
        if (System.getProperty("usb") != null)
            StandInCamera.attachUsb(RuntimeEnvironment.getApplication(), model);
        else
            StandInCamera.startPtpIp(model);
        // The running camera, read below for its session flag, its operation log and its object
        // handles.
        PtpCamera camera = StandInCamera.camera();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("camera_host", "127.0.0.1").commit();
        phoneAddress();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TextView status = activity.findViewById(R.id.tv_status);
            String notConnected = activity.getString(R.string.not_connected);
            long end = System.currentTimeMillis() + 20000;
            boolean connected = false;
            while (!connected && System.currentTimeMillis() < end) {
                // idleFor advances the paused main looper's clock by 100 ms and runs the tasks
                // due, while the sleep gives other threads real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                // Both must hold: the camera must report an open session and the status view must
                // no longer show the not-connected text; contentEquals compares the CharSequence
                // without converting it.
                connected = camera.isSessionOpen() && !notConnected.contentEquals(status.getText());
            }
            // let a few live-view frames come in
            for (int i = 0; connected && i < 20; i++) {
                // Each step advances 100 ms of looper time, so the 20 steps add 2 s of it.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            System.out.println("=== stand-in camera: " + camera.manufacturer + " " + camera.model
                    + (connected ? ", app connected" : ", app not connected") + ", "
                    + camera.opsRun().size() + " operations received ===");
            if (connected)
                takePicture(activity, camera);
            System.out.println("=== camera screen ===");
            print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        } finally {
            // The camera started above is stopped even when the activity setup or a wait throws.
            StandInCamera.stop();
        }
    }

    /** The phone's Wi-Fi address, where the image server listens: this machine. */
    private static void phoneAddress() {
        // Robolectric's WifiManager will report this WifiInfo, whose address is the loopback
        // address.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /**
     * A shot on the camera: waits until its thumbnail is on the camera screen and its download
     * has ended, then prints the file, its EXIF and what its image-server URL answers.
     */
    private static void takePicture(MainActivity activity, PtpCamera camera) throws Exception {
        // Canon cameras get one operation code and all other vendors another, with an empty
        // parameter array and null data.
        camera.run(camera.vendor == PtpCamera.Vendor.CANON ? 0x910F : 0x100E, new int[0], null);
        // The last handle in the camera's list, the newest, is taken to be the shot just made.
        showPicture(activity, camera.objectHandles().get(camera.objectHandles().size() - 1), camera.model);
    }

    /** As takePicture, the shot taken by the app (the first shot's handle is -1). */
    private static void appCapture(MainActivity activity, String model) throws Exception {
        activity.getPtpManager().capture(null);
        showPicture(activity, -1, model);
    }

    private static void showPicture(MainActivity activity, int handle, String model) throws Exception {
        ImageView thumbnail = activity.findViewById(R.id.iv_thumbnail);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean bound = false;
        // The loop ends at 20 s, or once the thumbnail has a drawable and at least one service
        // connection has been unbound; bound records whether a connection was ever bound, since by
        // the end it may already be unbound.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && (thumbnail.getDrawable() == null || app.getUnboundServiceConnections().isEmpty()); ) {
            bound |= !app.getBoundServiceConnections().isEmpty();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        PtpObjectInfo info = activity.getPtpManager().getObjectInfo(handle);
        // A missing object info or an empty thumbnail is reported after the wait, and nothing more
        // is checked.
        if (info == null || thumbnail.getDrawable() == null) {
            System.out.println("=== picture " + handle + ": not shown ===");
            return;
        }
        File file = new File(activity.getFilesDir(), info.getFileName());
        // A fresh ObjectCache keyed by the model as device id reads the EXIF stored for the
        // handle, then is closed.
        ObjectCache cache = new ObjectCache(activity);
        cache.setDeviceId(model);
        ExifInfo exif = cache.getExifData(handle);
        cache.close();
        // Robolectric records the activity that the click starts instead of launching it; that
        // activity's data string is taken as the image-server URL.
        thumbnail.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        String url = view != null ? view.getDataString() : null;
        String served = "no image-server URL";
        if (url != null && !url.isEmpty()) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // A Range header starting at byte 0 asks for the whole file through a ranged request.
            c.setRequestProperty("Range", "bytes=0-");
            try (InputStream in = c.getInputStream()) {
                byte[] body = in.readAllBytes();
                served = url + " answers " + c.getResponseCode() + " with " + body.length + " bytes"
                        + (file.exists() && Arrays.equals(body, Files.readAllBytes(file.toPath())) ? ", the same" : ", not the same");
            }
        }
        System.out.println("=== picture " + info.getFileName() + ": thumbnail on the camera screen"
                + (bound ? ", download service bound" : "") + ", " + file.length() + " bytes in app storage, EXIF "
                + (exif == null ? "not read" : "ISO " + exif.isoSpeed + ", " + exif.width + "x" + exif.height)
                + "; " + served + " ===");
    }

    private void startRpc() throws Exception {
        RpcCamera camera = new RpcCamera(1900);
        camera.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("camera_host", "127.0.0.1").commit();
        phoneAddress();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.tv_status);
        String notConnected = activity.getString(R.string.not_connected);
        // until the app has connected (or 20 s passed), then a little more for live view
        long end = System.currentTimeMillis() + 20000;
        // after counts the polls in which the status showed something other than the not-connected
        // text; the loop stops at 20 of them or at 20 s.
        int after = 0;
        while (System.currentTimeMillis() < end && after < 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            if (!notConnected.contentEquals(status.getText()))
                after++;
        }
        // A count above zero means the app looked connected at least once, so the app takes a
        // shot.
        if (after > 0)
            appCapture(activity, "ILCE-STANDIN");
        // The calls the RPC camera received, as it records them.
        System.out.println("=== camera calls: " + camera.calls);
        System.out.println("=== camera screen ===");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                // An id that has no entry name in the resources is printed in hex.
                id = Integer.toHexString(view.getId());
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // Only a drawable loaded from a resource gives a positive id here; any other drawable
            // prints as image.
            int icon = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // For an image view, the icon replaces the text.
            text = " [" + (icon > 0 ? view.getResources().getResourceEntryName(icon) : "image") + "]";
        }
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                + text + (view.isEnabled() ? "" : " (disabled)"));
        // Children are printed depth first, each level indented by two more spaces.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
