/*
 * Runs the camera screen's dialogs end to end under Robolectric against a camera attached over
 * USB. Each test calls connect() first, which fills the camera, activity and prefs fields, and
 * then seeds preferences, opens a dialog by clicking its button and presses Start. It then polls
 * with runUntil until the camera's recorded state shows the job finished: the number of stored
 * object handles, the list of operations run, or the last property write. The @After hook stops
 * the camera after every test, so no test reuses another's camera.
 */
package app.flash.speedlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import app.camera.core.MainActivity;
import app.camera.core.R;
import standin.camera.PtpCamera;
import standin.camera.StandInCamera;

/** Each dialog opened from the camera screen, what it starts run on the stand-in Canon EOS (on USB). */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {
    private PtpCamera camera;
    private MainActivity activity;
    private SharedPreferences prefs;

    /**
     * Polls done for up to 30 s of real time, so the camera's own threads get real time to work.
     * Each round moves the paused main looper's clock on by 100 ms, which runs posted and delayed
     * work such as interval timers, then sleeps 10 ms of real time. It returns the final check
     * instead of throwing, so each caller decides whether a timeout fails the test; connect
     * asserts the first wait but not the second.
     */
    private boolean runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // One last check, so a condition that turned true during the final round still counts.
        return done.getAsBoolean();
    }

    /**
     * The USB camera is attached before the activity is built, and the host preference is written
     * with commit, which is synchronous, before MainActivity is created. The wait needs both an
     * open session and the timelapse button shown.
     */
    private void connect() throws InterruptedException {
        StandInCamera.attachUsb(RuntimeEnvironment.getApplication(), "canon");
        camera = StandInCamera.camera();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("camera_host", "127.0.0.1").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View timelapse = activity.findViewById(R.id.btn_timelapse);
        assertTrue(runUntil(() -> camera.isSessionOpen() && timelapse.getVisibility() == View.VISIBLE));
        // the camera's first event dump (properties, the flash settings among them)
        runUntil(() -> camera.opsRun().contains("0x9116"));
        // Two more simulated seconds run any delayed work posted after that dump, before a test
        // opens a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Clicks the button, then returns the view of the first fragment of the given type. No looper
     * time passes between the click and the search, so the dialog is found only if the click added
     * it at once. Otherwise it throws AssertionError.
     */
    private View openDialog(int buttonId, Class<? extends Fragment> type) {
        activity.findViewById(buttonId).performClick();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return f.getView();
        throw new AssertionError(type.getSimpleName() + " not open");
    }

    /**
     * Counts the object handles the camera holds. Tests read it before a job and compare
     * afterwards, so pictures that were already there do not matter.
     */
    private int shots() {
        return camera.objectHandles().size();
    }

    @After
    public void stopCamera() {
        StandInCamera.stop();
    }

    @Test
    public void focusBracketingTakesThreePicturesWithTwoFocusSteps() throws InterruptedException {
        connect();
        // apply writes to disk later, but SharedPreferences updates its in-memory values at once,
        // so the dialog opened next sees 3 and 2.
        prefs.edit().putInt("fb_numPics", 3).putInt("fb_focusStep", 2).apply();
        int before = shots();
        openDialog(R.id.btn_focusbracket, FocusBracketDialog.class).findViewById(R.id.btnStart).performClick();
        assertTrue(runUntil(() -> shots() == before + 3));
        // Collections.frequency counts the entries equal to "0x9155" in the operation log, so
        // exactly two runs are expected for the three pictures.
        assertEquals(2, Collections.frequency(camera.opsRun(), "0x9155"));
        // An empty fragment list means the dialog dismissed itself once the job was started.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void timelapseTakesThreePicturesThenABulbStep() throws InterruptedException {
        connect();
        // Interval 1, three pictures, skipFirst on and no bulb: the quickest timelapse the dialog
        // allows here.
        prefs.edit().putInt("interval", 1).putInt("numPics", 3).putBoolean("skipFirst", true)
                .putBoolean("useBulb", false).apply();
        TextView button = activity.findViewById(R.id.btn_timelapse);
        int before = shots();
        openDialog(R.id.btn_timelapse, TimelapseBulbDialog.class).findViewById(R.id.btnStart).performClick();
        // This is checked straight after the click with no looper time run, so the label must
        // change while Start is still being handled.
        assertEquals(activity.getString(R.string.button_stop_timelapse), button.getText().toString());
        assertTrue(runUntil(() -> shots() == before + 3
                && activity.getString(R.string.button_timelapse).contentEquals(button.getText())));

        // one bulb exposure of 2 s: the release is held and let go
        prefs.edit().putInt("numPics", 1).putBoolean("useBulb", true).putInt("bulbTime", 2).apply();
        View dialog = openDialog(R.id.btn_timelapse, TimelapseBulbDialog.class);
        // skipFirst is still set, so a single picture adds no interval and the total is the 2 s
        // exposure alone: 0 × 1 + 1 × 2 = 2 s.
        assertEquals("Total time: 2 s", ((TextView) dialog.findViewById(R.id.tv_totaltime)).getText().toString());
        dialog.findViewById(R.id.btnStart).performClick();
        // The fourth picture and the label returning to its idle text together show that the bulb
        // run ended.
        assertTrue(runUntil(() -> shots() == before + 4
                && activity.getString(R.string.button_timelapse).contentEquals(button.getText())));
    }

    @Test
    public void timelapseBulbControlsFollowTheShutterDialWithTheBulbTimeCleared() throws InterruptedException {
        connect();
        // An empty bulb time is the input the dial change has to cope with.
        View dialog = openDialog(R.id.btn_timelapse, TimelapseBulbDialog.class);
        ((TextView) dialog.findViewById(R.id.bulbTime)).setText("");
        // the shutter dial turned to BULB: bulb is forced on and locked
        camera.turnDial(0xD102, 0x0C);
        View useBulb = dialog.findViewById(R.id.cb_useBulb);
        // The camera reports the dial change on its own, so the test polls until the checkbox is
        // both ticked and disabled.
        assertTrue(runUntil(() -> ((CheckBox) useBulb).isChecked() && !useBulb.isEnabled()));
    }

    @Test
    public void speedliteShowsTheFlashSettingsAndSendsAZoomChange() throws InterruptedException {
        connect();
        View dialog = openDialog(R.id.btn_speedlite, SpeedliteDialog.class);
        TextView zoom = dialog.findViewById(R.id.wv_zoom);
        // The wheel shows the current zoom in brackets between its neighbours.
        assertEquals("35mm   [50mm]   70mm", zoom.getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.wv_exposure)).getText().toString().contains("[+1]"));

        // a tap on the wheel's right half steps on to 70 mm, zoom code 11
        long t = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState. A lone
        // ACTION_UP at x = the view's width lands on the right edge, which counts as a tap on the
        // right half.
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, zoom.getWidth(), 1, 0));
        // Waits until slot 5 of the written array, the zoom slot in the expected array below, is
        // no longer 0.
        assertTrue(runUntil(() -> camera.lastPropArray() != null && camera.lastPropArray()[5] != 0));
        assertEquals(0xD1CB, camera.lastPropSet());
        // 11 << 8 = 2816 puts zoom code 11 in the high byte of element 5. All thirteen values must
        // match exactly.
        assertArrayEquals(new int[]{52, 4356, 1024, 0, 0, 11 << 8, 0, 0, 0, 0, 0, 0, 0}, camera.lastPropArray());
    }
}
