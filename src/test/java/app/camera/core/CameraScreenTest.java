package app.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrovik.ptpandroid.PtpDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.recyclerview.widget.RecyclerView;


import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import camera.settings.CameraProperty;

/** The camera screen's jobs through MainActivity and each vendor's presenter, with a test double. */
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
    public void canonExposureWheelReadsTheExposureCompensationProperty() {
        camera.list(0xD104, CameraProperty.ExpComp_0.value, CameraProperty.ExpComp_1.value)
                .value(0xD104, CameraProperty.ExpComp_1.value);
        MainActivity activity = screen("Canon Inc.", "Canon EOS 80D");
        assertTrue(text(activity, R.id.wv_exposure), text(activity, R.id.wv_exposure).contains("[+1]"));
    }

    @Test
    public void timedBulbOnANikonDslrRestoresTheShutter() {
        camera.value(0xD100, 0x10004);
        MainActivity activity = screen("Nikon Corporation", "D850");
        activity.setRangeFull(1, 1, true, true, 1);
        idle(10);
        assertEquals(-1, (int) camera.values.get((short) 0xD100));
        assertFalse(activity.findViewById(R.id.btn_capture).isEnabled());
        idle(1400);
        assertTrue(camera.sent.toString(), camera.sent.contains("op 920C(0,0)"));
        assertEquals(0x10004, (int) camera.values.get((short) 0xD100));
        assertTrue(activity.findViewById(R.id.btn_capture).isEnabled());
    }

    @Test
    public void canonBatteryIconFollowsTheCamera() {
        camera.value(0xD111, 1);
        MainActivity activity = screen("Canon Inc.", "Canon EOS 80D");
        ImageView battery = activity.findViewById(R.id.iv_battery);
        assertEquals(R.drawable.ic_battery_2, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nikonFormatPickerAppliesTheTappedFormat() {
        camera.list(0x5004, 0, 1, 2).list(0x5003, 0, 1).value(0x5004, 1).value(0x5003, 0);
        MainActivity activity = screen("Nikon Corporation", "Z 6");
        activity.findViewById(R.id.iv_format1).performClick();
        idle(100);
        View lists = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView formats = (RecyclerView) ((android.view.ViewGroup) lists).getChildAt(0);
        assertFalse(formats.getChildAt(1).isEnabled());
        formats.getChildAt(0).performLongClick();
        idle(10);
        View tooltip = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(activity.presenter.getItemLabel((short) 0x5004, 0), ((TextView) tooltip).getText().toString());
        formats.getChildAt(2).performClick();
        assertTrue(camera.sent.toString(), camera.sent.containsAll(Arrays.asList("set 5004=2", "set 5003=0")));
        assertFalse(((RecyclerView) formats).isAttachedToWindow());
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
    public void nikonQuickBracketingShootsBelowAboveAndAtTheShutter() {
        camera.list(0xD100, 10, 20, 30).value(0xD100, 20);
        MainActivity activity = screen("Nikon Corporation", "Z 6");
        activity.presenter.navigateBy(1);
        idle(100);
        ArrayList<String> steps = new ArrayList<>();
        for (String request : camera.sent) {
            if (request.startsWith("set D100") || request.startsWith("op 9207")) steps.add(request);
        }
        assertEquals("[set D100=10, op 9207(-1,0), set D100=30, op 9207(-1,0), set D100=20, op 9207(-1,0)]", steps.toString());
    }

    @Test
    public void nikonHoldInContinuousDriveSetsTheBurstFromTheHoldTime() {
        camera.value(0x5013, 2).value(0xD0C0, 0).value(0xD100, 0x10004);
        MainActivity activity = screen("Nikon Corporation", "Z 6");
        View capture = activity.findViewById(R.id.btn_capture);
        long down = SystemClock.uptimeMillis();
        touch(capture, MotionEvent.ACTION_DOWN, 1, 1, down);
        idle(android.view.ViewConfiguration.getLongPressTimeout());
        // the count follows the wall clock: hold for 1.6 s of it
        for (int i = 0; i < 16; i++) {
            idle(100);
            try { Thread.sleep(100); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        touch(capture, MotionEvent.ACTION_UP, 1, 1, down);
        int burst = Integer.parseInt(camera.sent.get(camera.sent.size() - 2).replace("set 5018=", ""));
        assertTrue(camera.sent.toString(), burst >= 3 && burst <= 10);
        assertEquals("capture", camera.sent.get(camera.sent.size() - 1));
    }

    @Test
    public void nikonFocusBracketingShootsAndStepsTheFocus() {
        MainActivity activity = screen("Nikon Corporation", "Z 6");
        activity.startFocusBracketing(2, 3);
        idle(100);
        ArrayList<String> steps = new ArrayList<>();
        for (String request : camera.sent) {
            if (request.startsWith("op 9207") || request.startsWith("op 9204")) steps.add(request);
        }
        assertEquals("[op 9207(-1,0), op 9204(2,10), op 9207(-1,0), op 9204(2,10), op 9207(-1,0)]", steps.toString());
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

    @Test
    public void nikonTouchAfUsesTheImageSizeTheCameraReports() {
        camera.options.put((short) 0x5003, new ArrayList<>(Arrays.asList("6016x4016")));
        MainActivity activity = screen("Nikon Corporation", "Z 6");
        activity.onCameraAllowedList((short) 0x5003, camera.list(0x5003, 0).lists.get((short) 0x5003));
        activity.onCameraValue((short) 0xD1A2, 1);
        View liveView = activity.findViewById(R.id.iv_liveview);
        touch(liveView, MotionEvent.ACTION_UP, liveView.getWidth() / 2f, liveView.getHeight() / 2f, SystemClock.uptimeMillis());
        assertTrue(camera.sent.toString(), camera.sent.contains("op 9205(3008,2008)"));
    }

    @Test
    public void canonDepthOfFieldPreviewWhileHeld() {
        MainActivity activity = screen("Canon Inc.", "Canon EOS 80D");
        View dof = activity.findViewById(R.id.btn_dof_preview);
        long down = SystemClock.uptimeMillis();
        touch(dof, MotionEvent.ACTION_DOWN, 1, 1, down);
        touch(dof, MotionEvent.ACTION_UP, 1, 1, down);
        assertEquals("[set D1D4=1, set D1D4=0]", camera.sent.toString());
    }
}
