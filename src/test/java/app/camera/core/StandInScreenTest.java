/*
 * Tests MainActivity's camera screen for each camera vendor. Each test attaches a StandInCamera
 * model as a USB device, then presses, taps or steps the screen's views. It checks what the camera
 * received (property values, operations run, shots taken) and what the screen shows. Every test
 * calls connect before any helper, since connect sets the fields that the helpers read. run
 * advances the main looper in 50 ms steps, with a short real sleep so the session's thread can
 * answer; until repeats that until a condition holds or 15 s of wall time have passed.
 */
package app.camera.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.camera.PtpCamera;
import standin.camera.StandInCamera;

/**
 * The camera screen's jobs per vendor, through MainActivity against the stand-in camera, on a
 * phone-sized screen. The presenters' clock (System.currentTimeMillis) reads the Robolectric
 * clock the tests advance.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.camera.control", qualifiers = "w400dp-h900dp")
public class StandInScreenTest {

    /**
     * Set by connect and read by the helpers below; a second connect in one test replaces them.
     */
    private PtpCamera camera;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void connect(String model) {
        // attached as a USB device: no port that other runs on the machine may hold
        StandInCamera.attachUsb(RuntimeEnvironment.getApplication(), model);
        camera = StandInCamera.camera();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Connected means the presenter exists and the camera's session is open. The extra 500 ms
        // lets work queued by the connection run before the test acts.
        assertTrue("connected", until(() -> activity.presenter != null && camera.isSessionOpen()));
        run(500);
    }

    @After
    public void stop() {
        StandInCamera.stop();
    }

    /** Runs the main looper (and lets the session's thread work) until the condition holds. */
    private static boolean until(BooleanSupplier done) {
        // 15 s of wall-clock time, spent in rounds of run(50).
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            run(50);
        }
        return done.getAsBoolean();
    }

    private static void run(long millis) {
        // millis is taken in 50 ms steps, rounded up: run(500) makes 10 rounds and run(120) makes
        // 3, each with 50 ms of looper time and a 10 ms real sleep.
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
        // opsRun lists operations as four-digit upper-case hex strings, so 0x920A is looked for as
        // "0x920A".
        return until(() -> camera.opsRun().contains(String.format("0x%04X", op)));
    }

    /**
     * Sends DOWN, then holdMillis of looper time, then an UP with the same down time, so the view
     * sees a single gesture of that length.
     */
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
        // An UP a quarter of the way into the view's width and height, with no DOWN, is the tap
        // that the live-view tests use.
        liveView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                liveView.getWidth() / 4f, liveView.getHeight() / 4f, 0));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(MainActivity activity, int id) {
        ImageView view = activity.findViewById(id);
        // Returns 0 when the view has no drawable, and otherwise the resource id the drawable was
        // made from, to compare with R.drawable ids.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The shutter settings of the pictures taken since `before` of them. */
    private List<Long> shotsSince(int before) {
        // before is the shot count the test saved before acting, so the sublist holds only the
        // shots taken since then.
        List<Long> shots = camera.shutterOfShots();
        return shots.subList(before, shots.size());
    }

    private void stepWheel(int id) {
        View wheel = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        // An UP three quarters of the way across the wheel; the tests expect each such touch to
        // move the wheel by one step.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, wheel.getWidth() * 0.75f, 1, 0));
    }

    private void pickFormat(int list, int index) {
        activity.findViewById(R.id.iv_format1).performClick();
        run(100);
        // The popup's content is a ViewGroup with one RecyclerView per list. getChildAt picks
        // laid-out rows, so index counts from the first row shown.
        ViewGroup lists = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        ((RecyclerView) lists.getChildAt(list)).getChildAt(index).performClick();
    }

    @Test
    public void nikonTapTakesAPicture() {
        connect("nikon");
        // The camera's object count before the tap; the tap must add exactly one picture.
        int pictures = camera.objectHandles().size();
        press(R.id.btn_capture, 50);
        assertTrue(until(() -> camera.objectHandles().size() == pictures + 1));
    }

    @Test
    public void nikonHoldInContinuousDriveShootsABurstFromTheHoldTime() {
        connect("nikonz");
        // Sets property 0x5013 to 2 on the camera, then waits until the screen's manager reads
        // choice index 2.
        camera.turnDial(0x5013, 2);
        assertTrue(until(() -> activity.ptpManager.getPropChoiceIndex((short) 0x5013) == 2));
        int pictures = camera.objectHandles().size();
        // counted from the long press on, one shot per 750 ms started: 1.5 s gives 3
        // frames (the count's tooltips) take no time on the clock
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        // The hold is the long-press timeout plus 1500 ms, so the burst runs for 1.5 s after the
        // long press begins.
        press(R.id.btn_capture, ViewConfiguration.getLongPressTimeout() + 1500);
        assertTrue(until(() -> camera.objectHandles().size() == pictures + 3));
        assertEquals(3, camera.propValue(0x5018));
    }

    @Test
    public void nikonApertureWheelSetsTheCameraAndShowsItsValue() {
        connect("nikon");
        // The value before the step, so that any change counts; the label of the new value is then
        // looked for in brackets on the wheel.
        long before = camera.propValue(0x5007);
        stepWheel(R.id.wv_aperture);
        assertTrue(until(() -> camera.propValue(0x5007) != before));
        String label = activity.presenter.getItemLabel((short) 0x5007, (int) camera.propValue(0x5007));
        assertTrue(until(() -> text(activity, R.id.wv_aperture).contains("[" + label + "]")));
    }

    @Test
    public void nikonLiveViewTapStartsItThenMovesTheAfAreaInTheCamerasImageSize() {
        connect("nikon");
        tapLiveView();
        assertTrue(until(() -> camera.isLiveView() && activity.isLiveViewOn()));
        // a quarter of the way into the camera's 6016x4016 image
        tapLiveView();
        // 6016 / 4 = 1504 and 4016 / 4 = 1004: the tap's quarter position in the view, scaled to
        // the image size.
        assertTrue(until(() -> Arrays.equals(new int[] {1504, 1004}, camera.focusPoint())));
    }

    @Test
    public void nikonManualFocusOutsideLiveViewShowsTheRefusalAndLiveViewZoomSetsTheRatio() {
        connect("nikon");
        activity.findViewById(R.id.btn_mf_far).performClick();
        // Integer.toHexString gives lower case, so the expected toast text is "MF: 0xa00b".
        assertTrue(until(() -> ("MF: 0x" + Integer.toHexString(0xA00B)).equals(ShadowToast.getTextOfLatestToast())));
        // the zoom buttons steps go out as the camera's ratios 4 and 5
        activity.findViewById(R.id.btn_lv_zoom).performClick();
        assertTrue(until(() -> camera.propValue(0xD1A3) == 4));
        // A second press moves on to the next ratio.
        activity.findViewById(R.id.btn_lv_zoom).performClick();
        assertTrue(until(() -> camera.propValue(0xD1A3) == 5));
    }

    @Test
    public void nikonMovieButtonRecordsInLiveView() {
        connect("nikon");
        tapLiveView();
        // The movie button is enabled once live view runs; clicking it must run operation 0x920A
        // and turn the button to its stop label.
        assertTrue(until(() -> activity.findViewById(R.id.btn_movie_rec).isEnabled()));
        activity.findViewById(R.id.btn_movie_rec).performClick();
        assertTrue(ran(0x920A));
        assertTrue(until(() -> activity.getString(R.string.movie_stop).equals(text(activity, R.id.btn_movie_rec))));
    }

    @Test
    public void nikonFormatPickerOffersTheOtherFormatsAndSetsTheTappedOne() {
        connect("nikon");
        // Format 2 is the current format before the picker opens.
        assertEquals(2, camera.propValue(0x5004));
        activity.findViewById(R.id.iv_format1).performClick();
        run(100);
        ViewGroup lists = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView formats = (RecyclerView) lists.getChildAt(0);
        // the camera's list 0, 1, 2, 4...: its current format is not offered
        assertFalse(formats.getChildAt(2).isEnabled());
        // A long press shows a tooltip with the format's label, and that tooltip is now the latest
        // popup, not the picker.
        formats.getChildAt(0).performLongClick();
        run(50);
        View tooltip = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(activity.presenter.getItemLabel((short) 0x5004, 0), ((TextView) tooltip).getText().toString());
        formats.getChildAt(0).performClick();
        assertTrue(until(() -> camera.propValue(0x5004) == 0));
        // Choosing a format closes the picker, so its list is no longer attached to a window.
        assertFalse(formats.isAttachedToWindow());
    }

    @Test
    public void nikonQuickBracketingShootsBelowAboveAndAtTheShutter() {
        connect("nikonz");
        int before = camera.shutterOfShots().size();
        activity.findViewById(R.id.btn_quick_bracket).performClick();
        // 1/250, 1/60, then the 1/125 set before
        assertTrue(until(() -> shotsSince(before).size() == 3));
        // Each value holds 1 in its upper 16 bits and the denominator below: 0xFA = 250, 0x3C = 60
        // and 0x7D = 125.
        assertEquals(Arrays.asList(0x000100FAL, 0x0001003CL, 0x0001007DL), shotsSince(before));
        // Afterwards the shutter property is back at the 1/125 it held before.
        assertEquals(0x0001007D, camera.propValue(0xD100));
    }

    @Test
    public void nikonFocusBracketingShootsAndStepsTheFocusBetween() {
        connect("nikonz");
        // Operations logged earlier are skipped, so only this bracketing's operations count.
        int before = camera.opsRun().size();
        activity.startFocusBracketing(2, 3);
        assertTrue(until(() -> camera.opsRun().stream().skip(before).filter("0x9207"::equals).count() == 3));
        // Another 500 ms lets any trailing operations arrive, so the sequence check below would
        // also catch an extra one after the third shot.
        run(500);
        StringBuilder steps = new StringBuilder();
        camera.opsRun().stream().skip(before).filter(op -> op.equals("0x9207") || op.equals("0x9204"))
                .forEach(op -> steps.append(op).append(' '));
        assertEquals("0x9207 0x9204 0x9207 0x9204 0x9207 ", steps.toString());
    }

    @Test
    public void nikonReleaseRefusedWithNoCardIsNotSentAgain() {
        connect("nikonz");
        // With no card the camera refuses the release; the 2 s of looper time leaves room for any
        // retry, and none may come.
        camera.noCard = true;
        int before = camera.opsRun().size();
        activity.startFocusBracketing(2, 3);
        run(2000);
        // only a busy camera is asked again
        assertEquals(1, camera.opsRun().stream().skip(before).filter("0x9207"::equals).count());
    }

    @Test
    public void nikonDslrTimedBulbFromTheDialogEndsWhenItsStopIsPressed() {
        connect("nikon");
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("interval", 1).putInt("numPics", 1)
                .putBoolean("skipFirst", true).putBoolean("useBulb", true).putInt("bulbTime", 10).commit();
        int before = camera.shutterOfShots().size();
        TextView timelapse = activity.findViewById(R.id.btn_timelapse);
        timelapse.performClick();
        ((DialogFragment) activity.getSupportFragmentManager().getFragments().get(0)).requireView()
                .findViewById(R.id.btnStart).performClick();
        // During the bulb exposure the shutter property is 0xFFFFFFFF, the capture button is
        // disabled, and the timelapse button offers stop.
        assertTrue(until(() -> camera.propValue(0xD100) == 0xFFFFFFFFL));
        assertFalse(activity.findViewById(R.id.btn_capture).isEnabled());
        assertEquals(activity.getString(R.string.button_stop_timelapse), timelapse.getText().toString());
        // Uptime at the stop press: the shutter must be back at 0x0001007D within 5000 ms of
        // looper time from it, with exactly one bulb shot taken.
        long stop = SystemClock.uptimeMillis();
        timelapse.performClick();
        assertTrue(until(() -> camera.propValue(0xD100) == 0x0001007D));
        assertTrue(SystemClock.uptimeMillis() - stop < 5000);
        assertEquals(Arrays.asList(0xFFFFFFFFL), shotsSince(before));
        assertTrue(until(() -> activity.findViewById(R.id.btn_capture).isEnabled()));
        assertEquals(activity.getString(R.string.button_timelapse), timelapse.getText().toString());
    }

    @Test
    public void nikonModeIconAndTheWheelsTheModeLeavesToTheUser() {
        connect("nikon");
        assertEquals(R.drawable.ic_mode_m, icon(activity, R.id.iv_mode));
        assertTrue(activity.findViewById(R.id.wv_shutterspeed).isEnabled());
        // aperture priority: the camera sets the shutter
        camera.turnDial(0x500E, 3);
        // The mode icon follows the dial to ic_mode_a; the shutter wheel becomes disabled while
        // the aperture wheel stays enabled.
        assertTrue(until(() -> icon(activity, R.id.iv_mode) == R.drawable.ic_mode_a));
        assertTrue(until(() -> !activity.findViewById(R.id.wv_shutterspeed).isEnabled()));
        assertTrue(activity.findViewById(R.id.wv_aperture).isEnabled());
    }

    @Test
    public void nikonBracketingButtonTurnsOnTheCamerasBracketing() {
        connect("nikon");
        TextView aeb = activity.findViewById(R.id.btn_aeb);
        // Before the click, the label carries the aeb_off text.
        assertEquals(activity.getString(R.string.aeb, activity.getString(R.string.aeb_off)), aeb.getText().toString());
        aeb.performClick();
        // on, three shots, the first step
        assertTrue(until(() -> camera.propValue(0xD0C0) == 1 && camera.propValue(0x5018) == 3));
        assertEquals(0, camera.propValue(0xD0C1));
        assertTrue(until(() -> activity.getString(R.string.aeb, "0").contentEquals(aeb.getText())));
    }

    @Test
    public void nikonLiveViewRestartSetsTheZoomButtonBackToX1() {
        connect("nikon");
        tapLiveView();
        assertTrue(until(() -> activity.isLiveViewOn()));
        TextView zoom = activity.findViewById(R.id.btn_lv_zoom);
        zoom.performClick();
        assertTrue(until(() -> camera.propValue(0xD1A3) == 4));
        // live view ended on the camera, then started again from the screen: at x1
        camera.turnDial(0xD1A2, 0);
        assertTrue(until(() -> !activity.isLiveViewOn()));
        tapLiveView();
        // Restarting live view sends ratio 0, and the zoom button shows its plain label again.
        assertTrue(until(() -> activity.isLiveViewOn() && camera.propValue(0xD1A3) == 0));
        assertEquals(activity.getString(R.string.lv_zoom), zoom.getText().toString());
    }

    @Test
    public void canonExposureSimulationButtonSetsTheCamera() {
        connect("canon");
        TextView expSim = activity.findViewById(R.id.btn_expsim);
        // The label starts at expsim_off; one click sets 0xD1BC to 1 and switches the label to
        // expsim_on.
        assertEquals(activity.getString(R.string.expsim_off), expSim.getText().toString());
        expSim.performClick();
        assertTrue(until(() -> camera.propValue(0xD1BC) == 1));
        assertTrue(until(() -> activity.getString(R.string.expsim_on).contentEquals(expSim.getText())));
    }

    @Test
    public void canonMirrorLockUpButtonRaisesTheMirror() {
        connect("canon");
        TextView mirror = activity.findViewById(R.id.btn_mirror);
        // The test waits for the button to become visible before clicking it.
        assertTrue(until(() -> mirror.getVisibility() == View.VISIBLE));
        mirror.performClick();
        assertTrue(until(() -> camera.propValue(0xD1BF) == 1));
        assertTrue(until(() -> activity.getString(R.string.mirror_up).contentEquals(mirror.getText())));
    }

    @Test
    public void canonHoldTakesAPictureInReleaseSteps() {
        connect("canon");
        int pictures = camera.objectHandles().size();
        // After a 1000 ms hold, the picture has to arrive with operation 0x9129 in the camera's
        // log.
        press(R.id.btn_capture, 1000);
        assertTrue(until(() -> camera.objectHandles().size() == pictures + 1));
        assertTrue(ran(0x9129));
    }

    @Test
    public void canonWheelsAndIconsShowTheCamerasValues() {
        connect("canon");
        // Stepping the shutter wheel must change 0xD102 from the value it had before.
        long before = camera.propValue(0xD102);
        stepWheel(R.id.wv_shutterspeed);
        assertTrue(until(() -> camera.propValue(0xD102) != before));
        // exposure compensation +1 and battery level 1 turned on the camera
        camera.turnDial(0xD104, 0x08);
        camera.turnDial(0xD111, 1);
        assertTrue(until(() -> text(activity, R.id.wv_exposure).contains("[+1]")));
        // Battery level 1 is shown as ic_battery_2.
        assertTrue(until(() -> icon(activity, R.id.iv_battery) == R.drawable.ic_battery_2));
    }

    @Test
    public void canonMovieButtonStartsRecording() {
        connect("canon");
        activity.findViewById(R.id.btn_movie_rec).performClick();
        // A click sets 0xD1B8 to 4, and the button turns to its stop label.
        assertTrue(until(() -> camera.propValue(0xD1B8) == 4));
        assertEquals(activity.getString(R.string.movie_stop), text(activity, R.id.btn_movie_rec));
    }

    @Test
    public void canonLiveViewTapStartsItThenMovesTheAfPoint() {
        connect("canon");
        tapLiveView();
        assertTrue(until(() -> camera.isLiveView() && activity.isLiveViewOn()));
        tapLiveView();
        // The second tap, made with live view on, runs operation 0x9159.
        assertTrue(ran(0x9159));
    }

    @Test
    public void canonManualFocusAndZoom() {
        connect("canon");
        activity.findViewById(R.id.btn_mf_near).performClick();
        // Near focus runs 0x9155, and the zoom button runs 0x9158.
        assertTrue(ran(0x9155));
        activity.findViewById(R.id.btn_lv_zoom).performClick();
        assertTrue(ran(0x9158));
    }

    @Test
    public void canonFormatPickerSavesRawBesideTheJpegAndShowsBoth() {
        connect("canon");
        // the RAW list: -1 (none), then the camera's RAW formats; the JPEG stays L fine
        pickFormat(0, 1);
        assertTrue(until(() -> camera.lastPropSet() == 0xD120));
        // The camera gets both formats as a two-int array, with the RAW entry first.
        assertArrayEquals(new int[] {0x10060004, 0x10010003}, camera.lastPropArray());
        assertTrue(until(() -> icon(activity, R.id.iv_format1) == R.drawable.ic_if_raw_
                && icon(activity, R.id.iv_format2) == R.drawable.ic_if_lfine_));
    }

    @Test
    public void canonDepthOfFieldPreviewWhileHeld() {
        connect("canon");
        View dof = activity.findViewById(R.id.btn_dof_preview);
        long down = SystemClock.uptimeMillis();
        // DOWN and UP are sent by hand so the camera can be checked in between: 0xD1D4 goes to 1
        // while the button is held and back to 0 on release.
        dof.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(until(() -> camera.propValue(0xD1D4) == 1));
        dof.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(until(() -> camera.propValue(0xD1D4) == 0));
    }

    @Test
    public void nikonFormatPickerSetsASecondFormatAfterTheCameraReportsTheSize() {
        connect("nikon");
        // Basic, then Raw+Fine: the sizes' row keeps the camera's size (L) picked
        pickFormat(0, 0);
        // The first choice sets the format and then the size property 0x5003. The 500 ms lets the
        // size the camera reports come back before the picker opens again.
        assertTrue(until(() -> camera.propValue(0x5004) == 0 && camera.lastPropSet() == 0x5003));
        run(500);
        activity.findViewById(R.id.iv_format1).performClick();
        run(100);
        ViewGroup lists = (ViewGroup) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // Row 0 of the sizes list, the current size, is disabled; format row 6 is then chosen,
        // which sets 0x5004 to 7.
        assertFalse(((RecyclerView) lists.getChildAt(1)).getChildAt(0).isEnabled());
        ((RecyclerView) lists.getChildAt(0)).getChildAt(6).performClick();
        assertTrue(until(() -> camera.propValue(0x5004) == 7 && icon(activity, R.id.iv_format1) == R.drawable.ic_if_raw_fine));
    }

    @Test
    public void nikonColourTemperatureWheelStepsTheCamerasRange() {
        connect("nikon");
        // two steps up to the top of its range, 10000 K
        camera.turnDial(0xD01E, 0x1C);
        // Setting white balance 0x5005 to 0x8012 shows the wheel, which then steps 0xD01E from
        // 0x1C to 0x1D and then 0x1E.
        stepColourTemperature(0x5005, 0x8012, 0xD01E, 0x1D, 0x1E);
    }

    @Test
    public void canonColourTemperatureWheelStepsTheCamerasList() {
        connect("canon");
        // Setting white balance 0xD109 to 9 shows the wheel, which then steps 0xD10A to 5300 and
        // then 5400.
        stepColourTemperature(0xD109, 9, 0xD10A, 5300, 5400);
    }

    /**
     * The colour-temperature wheel shows once the white balance is set to it; two steps of the
     * wheel: the camera gets each value, the wheel shows the last.
     */
    private void stepColourTemperature(int whiteBalance, long kelvin, int prop, long first, long second) {
        View wheel = activity.findViewById(R.id.wv_colortemp);
        // The wheel stays GONE until the camera's white balance is turned to the kelvin setting.
        assertEquals(View.GONE, wheel.getVisibility());
        camera.turnDial(whiteBalance, kelvin);
        assertTrue(until(() -> wheel.getVisibility() == View.VISIBLE));
        stepWheel(R.id.wv_colortemp);
        assertTrue(until(() -> camera.propValue(prop) == first));
        stepWheel(R.id.wv_colortemp);
        assertTrue(until(() -> camera.propValue(prop) == second));
        // The label the presenter gives the last value has to appear in brackets on the wheel.
        String label = activity.presenter.getItemLabel((short) prop, (int) second);
        assertTrue(until(() -> text(activity, R.id.wv_colortemp).contains("[" + label + "]")));
    }

    @Test
    public void canonFormatPickerOffersMRawInTheRawRow() {
        connect("canon");
        // the RAW list: -1 (none), RAW, M-RAW
        pickFormat(0, 2);
        assertTrue(until(() -> icon(activity, R.id.iv_format1) == R.drawable.ic_if_mraw_));
        assertArrayEquals(new int[] {0x10060104, 0x10010003}, camera.lastPropArray());
    }

    @Test
    public void nikonScreenMadeAnewSeesTheNextPictureAndTheOldOneDropsItsFrame() {
        connect("nikon");
        // The old activity is kept so the test can check that it lets go of its live-view frame
        // after being recreated.
        MainActivity old = activity;
        tapLiveView();
        assertTrue(until(() -> ((ImageView) old.findViewById(R.id.iv_liveview)).getDrawable() != null));
        old.recreate();
        assertTrue(until(old::isDestroyed));
        // recreate() makes a new instance. The resumed activity from the lifecycle monitor is that
        // new screen, and activity must point at it for the helpers.
        activity = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertTrue(until(() -> activity.presenter != null));
        assertTrue(until(() -> ((ImageView) old.findViewById(R.id.iv_liveview)).getDrawable() == null));
        // A capture on the new screen has to show its thumbnail there, so the new instance
        // receives the camera's picture.
        press(R.id.btn_capture, 50);
        assertTrue(until(() -> ((ImageView) activity.findViewById(R.id.iv_thumbnail)).getDrawable() != null));
    }

    @Test
    public void nikonThumbnailTapWithNoPictureOpensNothing() {
        // notifications allowed: the screen starts no request for them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        connect("nikon");
        activity.findViewById(R.id.iv_thumbnail).performClick();
        // With no picture taken, the tap starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nikonPowerZoomButtonsShowOnlyForAZoomLensAndStepItsFocalLength() {
        // the D750's focal length is read-only
        connect("nikon");
        assertFalse(activity.findViewById(R.id.btn_zoom_w).isShown());
        assertFalse(activity.findViewById(R.id.btn_zoom_t).isShown());
        // The first camera and activity are ended before connect attaches the second model,
        // because connect replaces the fields.
        controller.pause().stop().destroy();
        StandInCamera.stop();
        connect("nikonz");
        assertTrue(activity.findViewById(R.id.btn_zoom_t).isShown());
        activity.findViewById(R.id.btn_zoom_t).performClick();
        // Tele steps the focal length to 3500, and wide brings it back to 2400.
        assertTrue(until(() -> camera.propValue(0x5008) == 3500));
        activity.findViewById(R.id.btn_zoom_w).performClick();
        assertTrue(until(() -> camera.propValue(0x5008) == 2400));
    }
}
