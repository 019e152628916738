package app.camera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.camera.PtpCamera;
import standin.camera.StandInCamera;

/** The camera screen's jobs per vendor, through MainActivity against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class StandInScreenTest {

    private PtpCamera camera;
    private MainActivity activity;

    private void connect(String model) {
        // attached as a USB device: no port that other runs on the machine may hold
        StandInCamera.attachUsb(RuntimeEnvironment.getApplication(), model);
        camera = StandInCamera.camera();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue("connected", until(() -> activity.presenter != null && camera.isSessionOpen()));
        run(500);
    }

    @After
    public void stop() {
        StandInCamera.stop();
    }

    /** Runs the main looper (and lets the session's thread work) until the condition holds. */
    private static boolean until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            run(50);
        }
        return done.getAsBoolean();
    }

    private static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean ran(int op) {
        return until(() -> camera.opsRun().contains(String.format("0x%04X", op)));
    }

    private void press(int id, long holdMillis) {
        View view = activity.findViewById(id);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        run(holdMillis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private void tapLiveView() {
        View liveView = activity.findViewById(R.id.iv_liveview);
        long now = SystemClock.uptimeMillis();
        liveView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                liveView.getWidth() / 2f, liveView.getHeight() / 2f, 0));
    }

    private void stepWheel(int id) {
        View wheel = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, wheel.getWidth() * 0.75f, 1, 0));
    }

    private void pickFormat(int list, int index) {
        activity.findViewById(R.id.iv_format1).performClick();
        run(100);
        ViewGroup lists = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        ((RecyclerView) lists.getChildAt(list)).getChildAt(index).performClick();
    }

    @Test
    public void nikonTapTakesAPicture() {
        connect("nikon");
        int pictures = camera.objectHandles().size();
        press(R.id.btn_capture, 50);
        assertTrue(until(() -> camera.objectHandles().size() == pictures + 1));
    }

    @Test
    public void nikonApertureWheelSetsTheCameraAndShowsItsValue() {
        connect("nikon");
        long before = camera.propValue(0x5007);
        stepWheel(R.id.wv_aperture);
        assertTrue(until(() -> camera.propValue(0x5007) != before));
        String label = activity.presenter.getItemLabel((short) 0x5007, (int) camera.propValue(0x5007));
        assertTrue(until(() -> ((android.widget.TextView) activity.findViewById(R.id.wv_aperture)).getText().toString().contains("[" + label + "]")));
    }

    @Test
    public void nikonLiveViewTapStartsItThenMovesTheAfArea() {
        connect("nikon");
        tapLiveView();
        assertTrue(until(() -> camera.isLiveView() && activity.isBusy()));
        tapLiveView();
        assertTrue(ran(0x9205));
    }

    @Test
    public void nikonManualFocusAndLiveViewZoom() {
        connect("nikon");
        activity.findViewById(R.id.btn_mf_far).performClick();
        assertTrue(ran(0x9204));
        // the zoom goes out as LiveViewZoomArea (SetDevicePropValue)
        long sets = camera.opsRun().stream().filter("0x1016"::equals).count();
        activity.findViewById(R.id.btn_lv_zoom).performClick();
        assertTrue(until(() -> camera.opsRun().stream().filter("0x1016"::equals).count() == sets + 1));
    }

    @Test
    public void nikonMovieButtonRecordsInLiveView() {
        connect("nikon");
        tapLiveView();
        assertTrue(until(() -> activity.findViewById(R.id.btn_movie_rec).isEnabled()));
        activity.findViewById(R.id.btn_movie_rec).performClick();
        assertTrue(ran(0x920A));
    }

    @Test
    public void nikonFormatPickerSetsTheQuality() {
        connect("nikon");
        long before = camera.propValue(0x5004);
        pickFormat(0, before == 0 ? 1 : 0);
        assertTrue(until(() -> camera.propValue(0x5004) != before));
    }

    @Test
    public void canonHoldTakesAPictureInReleaseSteps() {
        connect("canon");
        int pictures = camera.objectHandles().size();
        press(R.id.btn_capture, 1000);
        assertTrue(until(() -> camera.objectHandles().size() == pictures + 1));
        assertTrue(ran(0x9129));
    }

    @Test
    public void canonShutterWheelSetsTheCamera() {
        connect("canon");
        long before = camera.propValue(0xD102);
        stepWheel(R.id.wv_shutterspeed);
        assertTrue(until(() -> camera.propValue(0xD102) != before));
    }

    @Test
    public void canonMovieButtonStartsRecording() {
        connect("canon");
        activity.findViewById(R.id.btn_movie_rec).performClick();
        assertTrue(until(() -> camera.propValue(0xD1B8) == 4));
        assertEquals(activity.getString(R.string.movie_stop), ((android.widget.Button) activity.findViewById(R.id.btn_movie_rec)).getText().toString());
    }

    @Test
    public void canonLiveViewTapStartsItThenMovesTheAfPoint() {
        connect("canon");
        tapLiveView();
        assertTrue(until(() -> camera.isLiveView() && activity.isBusy()));
        tapLiveView();
        assertTrue(ran(0x9159));
    }

    @Test
    public void canonManualFocusAndZoom() {
        connect("canon");
        activity.findViewById(R.id.btn_mf_near).performClick();
        assertTrue(ran(0x9155));
        activity.findViewById(R.id.btn_lv_zoom).performClick();
        assertTrue(ran(0x9158));
    }

    @Test
    public void canonFormatPickerWritesTheImageFormat() {
        connect("canon");
        long writes = camera.opsRun().stream().filter("0x9110"::equals).count();
        // the JPEG list: -1 (none), then the camera's JPEG formats
        pickFormat(1, 1);
        assertTrue(until(() -> camera.opsRun().stream().filter("0x9110"::equals).count() == writes + 1));
    }
}
