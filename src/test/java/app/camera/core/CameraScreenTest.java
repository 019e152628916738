package app.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralrovik.ptpandroid.PtpDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The JSON-RPC camera's screen rules through MainActivity and its presenter, with a test double. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {

    private final ScreenCamera camera = new ScreenCamera();

    private MainActivity screen(String maker, String model) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("camera_host", "127.0.0.1").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.ptpManager = camera;
        camera.screen = activity;
        activity.attachPresenter(new PtpDeviceInfo() {
            public boolean isOpen() { return true; }
            public String getManufacturer() { return maker; }
            public String getModel() { return model; }
            public short[] getSupportedOperations() { return new short[0]; }
        });
        camera.sent.clear();
        return activity;
    }

    private static void touch(View view, int action, float x, float y, long downTime) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sonyWheelAndCaptureUseTheRemoteApiCommands() {
        camera.options.put((short) 3, new ArrayList<>(Arrays.asList("1/100", "1/200", "BULB")));
        camera.value(3, 0);
        MainActivity activity = screen("Sony Corporation", "ILCE-7M3");
        assertTrue(text(activity, R.id.wv_shutterspeed), text(activity, R.id.wv_shutterspeed).contains("[1/100]"));
        View capture = activity.findViewById(R.id.btn_capture);
        long down = SystemClock.uptimeMillis();
        touch(capture, MotionEvent.ACTION_DOWN, 1, 1, down);
        idle(1000);
        touch(capture, MotionEvent.ACTION_UP, 1, 1, down);
        assertEquals("[op 6, op 7, op 3, op 4]", camera.sent.toString());
    }

    @Test
    public void sonyTimedBulbRestoresTheShutterWhenTheCameraIsIdle() {
        camera.options.put((short) 3, new ArrayList<>(Arrays.asList("1/100", "BULB")));
        camera.options.put((short) 18, new ArrayList<>(Arrays.asList("IDLE", "StillCapturing")));
        camera.value(3, 0);
        MainActivity activity = screen("Sony Corporation", "ILCE-7M3");
        activity.setRangeFull(1, 1, true, true, 1);
        idle(10);
        assertEquals("[set 3=1, op F]", camera.sent.toString());
        idle(1000);
        assertTrue(camera.sent.contains("op 10"));
        activity.onCameraValue((short) 18, 0);
        assertEquals(0, (int) camera.values.get((short) 3));
        assertTrue(activity.findViewById(R.id.btn_capture).isEnabled());
    }
}
