/*
 * Tests MainActivity's controls against an RpcCamera that the app reaches through the camera host
 * preference on a loopback port. connect starts the camera, builds the activity and waits for its
 * presenter and a first shutter-speed value. The tests then touch the wheels, the capture button
 * and the live view, or start a timelapse. They check the RpcCamera's list of calls and what the
 * screen shows, advancing the main looper while the app's threads and the camera run in real time.
 */
package app.camera.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.rpc.RpcCamera;

/** The camera screen's jobs through MainActivity against the stand-in JSON-RPC camera, found by SSDP. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RpcScreenTest {
    private RpcCamera camera;
    private MainActivity activity;

    private void connect() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free UDP port; the socket closes at once so the
        // RpcCamera can bind that port itself.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        camera = new RpcCamera(port);
        camera.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("camera_host", "127.0.0.1:" + port).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty wheel shows "[]"; any other text means a value from the camera is on the
        // screen.
        assertTrue("connected", until(() -> activity.presenter != null && !wheel(R.id.wv_shutterspeed).equals("[]")));
    }

    @After
    public void stop() {
        camera.stop();
    }

    /**
     * Up to 20 s of wall time; each round advances the looper 50 ms and sleeps 10 ms. It returns
     * the last check instead of asserting, so callers can add their own message.
     */
    private static boolean until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs on until its deadline or the
                // condition.
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    private String wheel(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A single synthetic event at (x, 1), with its down time and event time both now.
     */
    private void touch(int id, int action, float x) {
        View view = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 1, 0));
    }

    @Test
    public void wheelsSetShutterApertureAndIsoAndShowTheCamerasValue() throws Exception {
        connect();
        // the camera's exposure compensation (0 EV) is shown from its first event
        assertTrue(wheel(R.id.wv_exposure), until(() -> wheel(R.id.wv_exposure).contains("[0]")));
        int[] wheels = {R.id.wv_shutterspeed, R.id.wv_aperture, R.id.wv_iso};
        String[] setters = {"setShutterSpeed", "setFNumber", "setIsoSpeedRate"};
        String[] answers = {"1/60", "5.6", "100"};
        // props gives, for each wheel, the property whose label getPropString returns; all four
        // arrays are indexed together.
        short[] props = {3, 6, 5};
        for (int i = 0; i < wheels.length; i++) {
            // An UP three quarters of the way across the wheel steps it to its next value.
            touch(wheels[i], MotionEvent.ACTION_UP, activity.findViewById(wheels[i]).getWidth() * 0.75f);
            // A final copy of i for the lambda below.
            int wheel = i;
            // the label the camera reports in its next event, shown on the wheel
            assertTrue(setters[i], until(() -> camera.calls.contains(setters[wheel])
                    && answers[wheel].equals(activity.ptpManager.getPropString(props[wheel]))));
            assertTrue(wheel(wheels[i]).contains("[" + answers[i] + "]"));
        }
    }

    @Test
    public void formatIconShowsTheStillQuality() throws Exception {
        connect();
        ImageView format = activity.findViewById(R.id.iv_format1);
        // The wait ends once the icon's drawable was made from any resource other than ic_unknown.
        assertTrue(until(() -> format.getDrawable() != null && shadowOf(format.getDrawable()).getCreatedFromResId() != R.drawable.ic_unknown));
    }

    @Test
    public void captureTakesAPicture() throws Exception {
        connect();
        // a tap focuses (half press); holding the button shoots
        touch(R.id.btn_capture, MotionEvent.ACTION_DOWN, 1);
        assertTrue(until(() -> camera.calls.contains("actTakePicture")));
        touch(R.id.btn_capture, MotionEvent.ACTION_UP, 1);
        // In the camera's call log the half press has to come before the shot.
        assertTrue(camera.calls.indexOf("actHalfPressShutter") < camera.calls.indexOf("actTakePicture"));
        // the picture's preview comes back to the screen
        assertTrue(until(() -> ((ImageView) activity.findViewById(R.id.iv_thumbnail)).getDrawable() != null));
    }

    @Test
    public void liveViewFramesReachTheScreenThenATapFocuses() throws Exception {
        connect();
        touch(R.id.iv_liveview, MotionEvent.ACTION_UP, 1);
        ImageView liveView = activity.findViewById(R.id.iv_liveview);
        assertTrue(until(() -> liveView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) liveView.getDrawable()).getBitmap() != null));
        Bitmap frame = ((BitmapDrawable) liveView.getDrawable()).getBitmap();
        // A nonzero pixel at (150, 5) shows the frame was decoded with content, not left
        // transparent.
        assertTrue(frame.getPixel(150, 5) != 0);
        // with live view on, a tap moves the AF point there
        touch(R.id.iv_liveview, MotionEvent.ACTION_UP, 1);
        assertTrue(until(() -> camera.calls.contains("setTouchAFPosition")));
    }

    @Test
    public void timedBulbShootsAtBulbThenRestoresTheShutter() throws Exception {
        connect();
        // Property 3 is the shutter label used by the wheel test above; it is saved so the test
        // can check it returns after the bulb exposure.
        String before = activity.ptpManager.getPropString((short) 3);
        activity.startTimelapse(1, 1, true, true, 1);
        assertTrue(until(() -> camera.calls.contains("stopBulbShooting")));
        assertTrue(camera.calls.indexOf("startBulbShooting") < camera.calls.indexOf("stopBulbShooting"));
        assertTrue(until(() -> before.equals(activity.ptpManager.getPropString((short) 3))
                && activity.findViewById(R.id.btn_capture).isEnabled()));
    }
}
