/*
 * Presents a shooting toolbar for a PTP camera, mapping button presses, touches and holds to
 * PtpManager operations and picking property choices by their option names, such as "BULB",
 * "Manual" or "IDLE". Timed exposures select the "BULB" choice, send 0x000F and schedule
 * stopBulbRunnable; onPropValueChanged then restores savedShutterValue and runs pendingAction. The
 * same 0x0012 updates track movie recording once startMovieRecording or stopMovieRecording has set
 * movieStatePending. Holds while BULB is selected use exposureActive, which isBusy reports.
 * Property 0x0014 controls the zoom buttons, both in setUpViews and on later updates.
 */
package app.camera.control;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import app.resources.ObjectChecks;

import app.camera.core.R;

import com.ralrovik.ptpandroid.DevicePropListener;
import com.ralrovik.ptpandroid.PtpManager;

import java.util.ArrayList;

/**
 * Shooting toolbar. Bulb exposures switch getShutterSpeedProp()'s choice to "BULB", and onPropValueChanged ends
 * them when property 0x0012 reports "IDLE".
 */
public class ShootingControl extends ToolbarPresenter {

    /**
     * Drive icon, redrawn by updateFormatIcon only when the drive index changes.
     */
    private ImageButton formatIcon;
    protected Button movieButton;
    protected ImageButton captureButton;
    /**
     * True from a started timed exposure until 0x0012 reports "IDLE"; while it is set, 0x0012
     * updates are read as exposure state, not movie state.
     */
    protected boolean busy;
    /**
     * Run when the "IDLE" state ends a timed exposure; endTimedExposure clears it so a forced stop
     * skips it.
     */
    protected Runnable pendingAction;
    /**
     * Shutter choice index put back when the "IDLE" state arrives.
     */
    protected int savedShutterValue;
    /**
     * Value isBusy reports; set by a started timed exposure or by a hold in BULB, cleared on
     * "IDLE" or when the hold's stop operation answers.
     */
    private boolean exposureActive;
    /**
     * Changed only by 0x0012 updates that arrive while movieStatePending is set.
     */
    private boolean movieRecording;
    private boolean movieStatePending;
    /**
     * Starts at -1, so the first drive index other than -1 redraws the icon.
     */
    private int lastDriveMode = -1;

    /**
     * Sends the stop only. busy, the button states and the saved choice are reset later in
     * onPropValueChanged, when the "IDLE" state arrives.
     */
    private Runnable stopBulbRunnable = new Runnable() {
        @Override
        public void run() {
            hostRef.get().onExposureEnded();
            controllerRef.get().sendOperation((short) 0x0010, null, true);
        }
    };

    @Override
    public short getPictureStyleProp() {
        return 0;
    }

    @Override
    public short getExposureModeProp() {
        return 4;
    }

    @Override
    public int getWidth() {
        return -1;
    }

    @Override
    public int getHeight() {
        return -1;
    }

    @Override
    public void driveFocus(int index, DevicePropListener listener) {
    }

    public ShootingControl(Activity activity, ToolbarHost toolbar, PtpManager controller) {
        super(activity, toolbar, controller);
        // setUpViews runs from the constructor, so the views and flags are ready as soon as the
        // object exists.
        setUpViews();
    }

    @Override
    public void startTimedExposure(int delaySeconds, Runnable onComplete) {
        savedShutterValue = controllerRef.get().getPropChoiceIndex(getShutterSpeedProp());
        // Without a "BULB" option the method returns before anything is saved-dependent or sent.
        // savedShutterValue is still overwritten.
        int bulbIndex = controllerRef.get().getPropOptions(getShutterSpeedProp()).indexOf("BULB");
        if (bulbIndex == -1) {
            return;
        }
        controllerRef.get().setPropChoiceCallback(getShutterSpeedProp(), bulbIndex, null);
        // Flags, button states and the stop timer are set only when 0x000F answers 8193 or 0; any
        // other status returns with no timer scheduled.
        controllerRef.get().sendOperation((short) 0x000F, status -> {
            if (status != 8193 && status != 0) {
                return;
            }
            exposureActive = true;
            pendingAction = onComplete;
            busy = true;
            captureButton.setEnabled(false);
            movieButton.setEnabled(false);
            hostRef.get().onExposureStarted();
            // The stop is scheduled after exactly delaySeconds * 1000 ms, with no margin: 10 s
            // gives 10000 ms.
            handler.postDelayed(stopBulbRunnable, delaySeconds * 1000);
        }, true);
    }

    @Override
    public int setFlag(boolean flag) {
        return 1;
    }

    @Override
    public void applyFormats(ToolbarAdapter left, ToolbarAdapter right) {
    }

    @Override
    public void setUpViews() {
        // Reset on each set-up so a rebuilt toolbar starts with no exposure or movie in progress.
        exposureActive = false;
        movieRecording = false;
        movieStatePending = false;
        formatIcon = (ImageButton) activityRef.get().findViewById(R.id.iv_format1);
        movieButton = (Button) activityRef.get().findViewById(R.id.btn_movie_rec);
        captureButton = (ImageButton) activityRef.get().findViewById(R.id.btn_capture);
        // Zoom buttons show only while 0x0014's choice index is non-zero. onPropValueChanged keeps them in
        // step with later changes.
        boolean hasZoom = controllerRef.get().getPropChoiceIndex((short) 0x0014) != 0;
        Button zoomTele = (Button) activityRef.get().findViewById(R.id.btn_zoom_t);
        zoomTele.setVisibility(hasZoom ? View.VISIBLE : View.INVISIBLE);
        zoomTele.setOnClickListener(null);
        // Pressing sends 0x000B and releasing sends 0x000C, so zoom runs for as long as the button
        // is held; returning false leaves the event unconsumed.
        zoomTele.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    controllerRef.get().sendOperation((short) 0x000B, null, false);
                    break;
                case MotionEvent.ACTION_UP:
                    controllerRef.get().sendOperation((short) 0x000C, null, false);
                    break;
                default:
                    break;
            }
            return false;
        });
        Button zoomWide = (Button) activityRef.get().findViewById(R.id.btn_zoom_w);
        zoomWide.setVisibility(hasZoom ? View.VISIBLE : View.INVISIBLE);
        zoomWide.setOnClickListener(null);
        // Same press-and-release pattern for the other direction, with 0x000D on press and 0x000E
        // on release.
        zoomWide.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    controllerRef.get().sendOperation((short) 0x000D, null, false);
                    break;
                case MotionEvent.ACTION_UP:
                    controllerRef.get().sendOperation((short) 0x000E, null, false);
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    @Override
    public boolean isAutoIso() {
        // With no controller the answer is false rather than a lookup.
        if (controllerRef.get() == null) {
            return false;
        }
        // getIsoProp() returns 5, so this reads property 5's string.
        return "AUTO".equals(controllerRef.get().getPropString(getIsoProp()));
    }

    @Override
    public void endTimedExposure() {
        // Acts only during an exposure started by startTimedExposure. pendingAction is cleared so the
        // caller's callback does not run on a forced stop.
        if (!busy) {
            return;
        }
        handler.removeCallbacks(stopBulbRunnable);
        pendingAction = null;
        stopBulbRunnable.run();
        hostRef.get().onExposureEnded();
    }

    @Override
    public boolean isBracketingSupported() {
        return false;
    }

    @Override
    public boolean hasBulbShutter() {
        ArrayList<String> options = controllerRef.get().getPropOptions(getShutterSpeedProp());
        // A camera that reports no option list for the shutter property counts as having no bulb.
        if (options == null) {
            return false;
        }
        return options.contains("BULB");
    }

    @Override
    public boolean isBulbSupported() {
        // Bulb support is decided only by whether a "BULB" option exists.
        return hasBulbShutter();
    }

    @Override
    public boolean isMovieRecording() {
        return movieRecording;
    }

    @Override
    public boolean canRecordMovie() {
        // Movie recording needs an exact "movie" entry among 0x0013's options; a null list gives
        // false.
        ArrayList<String> options = controllerRef.get().getPropOptions((short) 0x0013);
        if (options == null) {
            return false;
        }
        return options.contains("movie");
    }

    @Override
    public void handleTouchDown(MotionEvent event) {
        // Sent on each press; handleTouchUp and handleTouchCancel both answer it with 0x0007.
        controllerRef.get().sendOperation((short) 0x0006, null, false);
    }

    @Override
    public void quickBracket(int delta) {
        // While the host is open the superclass version handles bracketing instead.
        if (hostRef.get().isOpen()) {
            super.quickBracket(delta);
            return;
        }
        if (controllerRef.get() == null) {
            return;
        }
        int current = controllerRef.get().getPropChoiceIndex(getExposureCompProp());
        ArrayList<Integer> list = controllerRef.get().getPropList(getExposureCompProp());
        // The current choice is looked up among the list values to get its position.
        int index = list.indexOf(current);
        int lower = index - delta;
        int upper = index + delta;
        // Both ends are clamped to the list. Example: list [-2,-1,0,1,2] with current 0 gives
        // index 2; delta 1 gives positions 1 and 3, so shots use -1, then 1, then 0. With delta 3
        // the positions clamp to 0 and 4, giving -2 and 2.
        if (lower < 0) {
            lower = 0;
        }
        if (upper >= list.size()) {
            upper = list.size() - 1;
        }
        final int finalLower = list.get(lower);
        final int finalUpper = list.get(upper);
        // Steps to the lower value, then the upper value, then back to the current one
        controllerRef.get().setPropChoiceCallback(getExposureCompProp(), finalLower, status -> {
            if (status != 8193) {
                return;
            }
            takePicture(() -> controllerRef.get().setPropChoiceCallback(getExposureCompProp(), finalUpper, status1 -> {
                if (status1 != 8193) {
                    return;
                }
                takePicture(() -> controllerRef.get().setPropChoiceCallback(getExposureCompProp(), current, status2 -> {
                    if (status2 != 8193) {
                        return;
                    }
                    takePicture(null);
                }));
            }));
        });
    }

    @Override
    public boolean isBusy() {
        // Reflects exposureActive, so it covers both timed exposures and hold exposures in BULB.
        return exposureActive;
    }

    @Override
    public boolean isManualFocusSupported() {
        return false;
    }

    @Override
    public boolean isDraggable() {
        return true;
    }

    @Override
    public boolean isTouchFocusSupported() {
        return true;
    }

    @Override
    public void startMovieRecording() {
        // Marks the next 0x0012 update in onPropValueChanged as a movie-state report.
        movieStatePending = true;
        controllerRef.get().sendOperation((short) 0x0011, null, true);
    }

    @Override
    public void stopMovieRecording() {
        // Uses the same flag as startMovieRecording; onPropValueChanged clears it once the
        // reported recording state flips.
        movieStatePending = true;
        controllerRef.get().sendOperation((short) 0x0012, null, true);
    }

    @Override
    public boolean isLiveViewZoomSupported() {
        return false;
    }

    @Override
    public short getShutterSpeedProp() {
        return 0x0003;
    }

    @Override
    public short getWhiteBalanceProp() {
        return 9;
    }

    @Override
    public boolean updateFormatIcon() {
        // Returns true only when the drive index differs from the last one drawn; repeated calls
        // with the same index leave the icon alone.
        int value = controllerRef.get().getPropChoiceIndex((short) 0x000F);
        if (lastDriveMode != value) {
            lastDriveMode = value;
            formatIcon.setImageDrawable(getIcon((short) 0x000F, value));
            return true;
        }
        return false;
    }

    @Override
    public String getItemLabel(short propId, int index) {
        // Labels of 0x0007 mark every second or third step depending on whether 0x0008's choice is
        // 2. Example: divisor 3, index 6 gives "2" while index 4 gives "."; divisor 2, index 4
        // gives "2".
        if (propId == 0x0007) {
            int divisor = controllerRef.get().getPropChoiceIndex((short) 0x0008) == 2 ? 2 : 3;
            return index % divisor == 0 ? (index / divisor) + "" : ".";
        }
        // Labels of 0x000A are the index itself, so index 55 gives "55".
        if (propId == 0x000A) {
            return index + "";
        }
        // Other properties use the option name at that index; a null list or an index out of range
        // gives an empty label.
        ArrayList<String> options = controllerRef.get().getPropOptions(propId);
        if (options == null) {
            return "";
        }
        if (index >= 0 && index < options.size()) {
            return options.get(index);
        } else {
            return "";
        }
    }

    @Override
    public void handleTouchUp(MotionEvent event) {
        // Touch up sends the same 0x0007 that handleHoldStart sends first.
        controllerRef.get().sendOperation((short) 0x0007, null, false);
    }

    @Override
    public void handleHoldStart() {
        // A hold sends 0x0007, then 0x000F when BULB is selected or 0x0003 otherwise;
        // handleHoldEnd sends the matching 0x0010 or 0x0004.
        controllerRef.get().sendOperation((short) 0x0007, null, false);
        // In BULB the flag is set before 0x000F is sent. handleHoldEnd clears it.
        if (isBulbSelected()) {
            exposureActive = true;
            controllerRef.get().sendOperation((short) 0x000F, null, true);
        } else {
            controllerRef.get().sendOperation((short) 0x0003, null, true);
        }
    }

    @Override
    public void takePicture(Runnable callback) {
        // The callback runs only when capture answers 8193; a null callback is allowed and just
        // skipped.
        controllerRef.get().capture(status -> {
            if (status == 8193 && callback != null) {
                callback.run();
            }
        });
    }

    @Override
    public void handleHoldEnd(MotionEvent event) {
        if (isBulbSelected()) {
            // exposureActive is cleared when 0x0010 answers, whatever the status.
            controllerRef.get().sendOperation((short) 0x0010, status -> exposureActive = false, true);
        } else {
            controllerRef.get().sendOperation((short) 0x0004, null, true);
        }
    }

    @Override
    public short getShotsLeftProp() {
        return 12;
    }

    @Override
    public boolean isLiveViewOn(short propId, int index) {
        // Live-view state comes only from property 0x0001: index 1 means on, and isLiveViewOff
        // matches index 0, so any other index counts as neither.
        return propId == 0x0001 && index == 1;
    }

    @Override
    public ArrayList<Integer> getExposureCompValues() {
        return null;
    }

    @Override
    public int getBracketing() {
        return 0;
    }

    @Override
    public Drawable getBatteryIcon(int level) {
        // Levels map to five icons: up to 10, 11 to 25, 26 to 50, 51 to 75 and above 75; 30 gives
        // ic_battery_2.
        if (level <= 10) {
            return activityRef.get().getResources().getDrawable(R.drawable.ic_battery_0);
        } else if (level <= 25) {
            return activityRef.get().getResources().getDrawable(R.drawable.ic_battery_1);
        } else if (level <= 50) {
            return activityRef.get().getResources().getDrawable(R.drawable.ic_battery_2);
        } else if (level <= 75) {
            return activityRef.get().getResources().getDrawable(R.drawable.ic_battery_3);
        } else {
            return activityRef.get().getResources().getDrawable(R.drawable.ic_battery_4);
        }
    }

    @Override
    public Drawable getIcon(short propId, int value) {
        // Exposure-mode names map to icons; a name that matches none of the four shown gets
        // ic_mode_p rather than ic_unknown.
        if (propId == 0x0004) {
            ArrayList<String> options = controllerRef.get().getPropOptions((short) 0x0004);
            if (options == null || value < 0 || value >= options.size()) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
            }
            String option = options.get(value);
            if ("Manual".equals(option)) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_m);
            } else if ("Aperture".equals(option)) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_a);
            } else if ("Shutter".equals(option)) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_s);
            } else if ("Intelligent Auto".equals(option)) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_auto);
            } else {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_p);
            }
        }
        // White-balance names map to icons; "Fluorescent" and "Custom" match by prefix so their
        // variants share one icon, and unmatched names fall through to ic_unknown at the end.
        if (propId == 0x0009) {
            ArrayList<String> options = controllerRef.get().getPropOptions((short) 0x0009);
            if (options == null || value < 0 || value >= options.size()) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
            }
            String option = options.get(value);
            if ("Auto WB".equals(option)) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_awb);
            } else if ("Daylight".equals(option)) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_sunny);
            } else if ("Shade".equals(option)) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_shadow);
            } else if ("Cloudy".equals(option)) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_cloudy);
            } else if ("Incandescent".equals(option)) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_incandescent);
            } else if (option != null && option.startsWith("Fluorescent")) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_iridescent);
            } else if ("Flash".equals(option)) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_flash);
            } else if ("Color Temperature".equals(option)) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_k);
            } else if (option != null && option.startsWith("Custom")) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_custom);
            }
        }
        // Drive names map to icons: "Continuous" needs a Hi, Mid or Low ending, else it falls
        // through to ic_unknown, while "Selftimer" names ending in 2, 5 or 10 get their own icon
        // and any other gets the plain timer icon.
        if (propId == 0x000D) {
            ArrayList<String> options = controllerRef.get().getPropOptions((short) 0x000D);
            if (options == null || value < 0 || value >= options.size()) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
            }
            String option = options.get(value);
            if (option == null) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
            } else if ("Single".equals(option)) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_single);
            } else if (option.startsWith("Continuous")) {
                if (option.endsWith("Hi")) {
                    return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_cont_h);
                } else if (option.endsWith("Mid")) {
                    return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_cont_m);
                } else if (option.endsWith("Low")) {
                    return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_cont_l);
                }
            } else if (option.startsWith("Selftimer")) {
                if (option.endsWith("2")) {
                    return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_timer_2);
                } else if (option.endsWith("5")) {
                    return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_timer_5);
                } else if (option.endsWith("10")) {
                    return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_timer_10);
                } else {
                    return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_timer);
                }
            }
        }
        // These two properties are drawn as a text label of the option name itself.
        if (propId == 0x000E || propId == 0x000F) {
            ArrayList<String> options = controllerRef.get().getPropOptions(propId);
            if (options == null || value < 0 || value >= options.size()) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
            }
            String option = options.get(value);
            if (option != null) {
                return createLabelDrawable(option);
            }
        } else if (propId == 0x0010) {
            // The 0x0010 option is paired with the 0x0011 option at the same index and drawn on
            // two lines; value 2 draws entry 2 of each, and the index must fit both lists.
            ArrayList<String> currentOptions = controllerRef.get().getPropOptions((short) 0x0010);
            if (currentOptions == null || value < 0 || value >= currentOptions.size()) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
            }
            String current = currentOptions.get(value);
            if (current != null) {
                ArrayList<String> voltageOptions = controllerRef.get().getPropOptions((short) 0x0011);
                if (voltageOptions == null || value >= voltageOptions.size()) {
                    return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
                }
                String voltage = voltageOptions.get(value);
                if (voltage != null) {
                    return createTwoLineDrawable(current, voltage);
                }
            }
        }
        return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
    }

    @Override
    public void handleTouchCancel(MotionEvent event) {
        // A cancelled touch is closed the same way as a touch up.
        controllerRef.get().sendOperation((short) 0x0007, null, false);
    }

    @Override
    public boolean onPropValueChanged(short propId, int index) {
        // 0x0012 is handled only here: it returns false without reaching the superclass.
        if (propId == 0x0012) {
            // busy is checked first, so movie-state tracking waits while a timed exposure is
            // running.
            if (busy) {
                ArrayList<String> options = controllerRef.get().getPropOptions(propId);
                if (index < 0 || index >= options.size()) {
                    return false;
                }
                // Any state other than "IDLE" keeps the exposure open and changes nothing.
                if ("IDLE".equals(options.get(index))) {
                    busy = false;
                    exposureActive = false;
                    captureButton.setEnabled(true);
                    movieButton.setEnabled(true);
                    // Restores the shutter choice saved by startTimedExposure before the caller's
                    // action runs.
                    controllerRef.get().setPropChoiceCallback(getShutterSpeedProp(), savedShutterValue, null);
                    if (pendingAction != null) {
                        pendingAction.run();
                    }
                }
            } else if (movieStatePending) {
                ArrayList<String> options = controllerRef.get().getPropOptions(propId);
                if (index < 0 || index >= options.size()) {
                    return false;
                }
                String state = options.get(index);
                // Recording turns on when "MovieRecording" is reported and off when another state
                // arrives while recording; movieStatePending stays set until one of these flips.
                if (!movieRecording && "MovieRecording".equals(state)) {
                    movieRecording = true;
                    movieStatePending = false;
                }
                if (movieRecording && !"MovieRecording".equals(state)) {
                    movieRecording = false;
                    movieStatePending = false;
                }
            }
            return false;
        }
        // A non-zero 0x0014 index shows both zoom buttons; views that are not found are skipped,
        // and the update still goes on to the superclass.
        if (propId == 0x0014) {
            View zoomWide = activityRef.get().findViewById(R.id.btn_zoom_w);
            if (zoomWide != null) {
                zoomWide.setVisibility(index != 0 ? View.VISIBLE : View.INVISIBLE);
            }
            View zoomTele = activityRef.get().findViewById(R.id.btn_zoom_t);
            if (zoomTele != null) {
                zoomTele.setVisibility(index != 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }
        return super.onPropValueChanged(propId, index);
    }

    // Shutter label is either "1/N" or seconds followed by a double quote
    @Override
    public int getShutterMillis() {
        // The label comes from getItemLabel with the current 0x0003 choice.
        String label = getItemLabel((short) 0x0003, controllerRef.get().getPropChoiceIndex((short) 0x0003));
        ObjectChecks.requireValid(label);
        int idx = label.indexOf('/');
        // A slash must follow at least one character to count, so "1/250" matches and a label
        // starting with "/" does not.
        if (idx > 0) {
            // The denominator is divided into 1000 and cut to an int: "1/250" gives 4 and "1/3"
            // gives 333.
            return (int) (1000 / Double.parseDouble(label.substring(idx + 1).replace(",", ".")));
        }
        idx = label.indexOf('"');
        if (idx > 0) {
            // Seconds are scaled to milliseconds, a comma being read as a decimal point: "2,5\""
            // gives 2500.
            return (int) (Double.parseDouble(label.substring(0, idx).replace(",", ".")) * 1000);
        }
        // Labels with neither form, such as "BULB", give 0.
        return 0;
    }

    @Override
    public ToolbarAdapter createFirstFormatAdapter() {
        // Drive adapter on 0x000F. createSecondFormatAdapter builds the same kind on 0x0010.
        return new ToolbarAdapter(activityRef.get(), this, hostRef.get(), controllerRef.get(), (short) 0x000F, controllerRef.get().getPropList((short) 0x000F), false);
    }

    @Override
    public void setFocusPoint(int x, int y) {
        // The point is sent as the two parameters of 0x0008.
        controllerRef.get().sendTwoParamOperation((short) 0x0008, x, y, null, false);
    }

    @Override
    public short getFocusModeProp() {
        return 0;
    }

    @Override
    public short getImageFormatProp() {
        return 15;
    }

    @Override
    public short getIsoProp() {
        return 5;
    }

    @Override
    public short getBatteryLevelProp() {
        return 11;
    }

    @Override
    public short getAutoFocusCancelOp() {
        return 20;
    }

    @Override
    public void moveButton(ToolbarAdapter a, ToolbarAdapter b) {
    }

    @Override
    public int getFormatListCount() {
        return 0;
    }

    @Override
    public void selectCurrentFormats(ToolbarAdapter a, ToolbarAdapter b) {
    }

    @Override
    public int getDelayMillis() {
        return 1000;
    }

    @Override
    public short getColorTempProp() {
        return 10;
    }

    @Override
    public void setExposureSim(boolean visible) {
    }

    @Override
    public short getMeteringProp() {
        return 14;
    }

    @Override
    public boolean hasFormatChoices(ToolbarAdapter left, ToolbarAdapter right) {
        // True when both are given and either has items.
        if (left != null && right != null && left.getItemCount() > 0) {
            return true;
        } else return left != null && right != null && right.getItemCount() > 0;
    }

    @Override
    public boolean isManualFocusMode(int value) {
        return true;
    }

    @Override
    public short getMarginEnd() {
        return 19;
    }

    @Override
    public short getAutoFocusOp() {
        return 19;
    }

    @Override
    public short getDriveModeProp() {
        return 13;
    }

    @Override
    public boolean isLiveViewOff(short propId, int value) {
        return propId == 0x0001 && value == 0;
    }

    @Override
    public boolean isExposureSimOn() {
        return false;
    }

    @Override
    public short getExposureCompProp() {
        return 7;
    }

    @Override
    public boolean isAnimated() {
        return false;
    }

    @Override
    public short getBracketingProp() {
        return 0;
    }

    @Override
    public boolean isBulbSelected() {
        // BULB is detected by option name at the current shutter choice; a null list or an index
        // out of range gives false.
        ArrayList<String> options = controllerRef.get().getPropOptions(getShutterSpeedProp());
        if (options == null) {
            return false;
        }
        int index = controllerRef.get().getPropChoiceIndex(getShutterSpeedProp());
        if (index >= 0 && index < options.size()) {
            return "BULB".equals(options.get(index));
        } else {
            return false;
        }
    }

    @Override
    public boolean isColorTempWhiteBalance(int index) {
        // Matches the same "Color Temperature" name that getIcon maps to the K icon.
        ArrayList<String> options = controllerRef.get().getPropOptions((short) 0x0009);
        if (options == null) {
            return false;
        }
        if (index >= 0 && index < options.size()) {
            return "Color Temperature".equals(options.get(index));
        } else {
            return false;
        }
    }

    @Override
    public void setBracketing(int from, int to) {
    }

    @Override
    public boolean isManualMode(int index) {
        // isManualMode, isApertureMode and isShutterMode each match one 0x0004 name: "Manual", "Aperture"
        // and "Shutter".
        ArrayList<String> options = controllerRef.get().getPropOptions((short) 0x0004);
        if (options == null) {
            return false;
        }
        if (index >= 0 && index < options.size()) {
            return "Manual".equals(options.get(index));
        } else {
            return false;
        }
    }

    @Override
    public void setLiveViewZoom(int id) {
    }

    @Override
    public boolean isApertureMode(int index) {
        ArrayList<String> options = controllerRef.get().getPropOptions((short) 0x0004);
        if (options == null) {
            return false;
        }
        if (index >= 0 && index < options.size()) {
            return "Aperture".equals(options.get(index));
        } else {
            return false;
        }
    }

    @Override
    public ToolbarAdapter createSecondFormatAdapter() {
        return new ToolbarAdapter(activityRef.get(), this, hostRef.get(), controllerRef.get(), (short) 0x0010, controllerRef.get().getPropList((short) 0x0010), false);
    }

    @Override
    public ArrayList<Integer> getBracketingValues() {
        return null;
    }

    @Override
    public boolean isShutterMode(int index) {
        ArrayList<String> options = controllerRef.get().getPropOptions((short) 0x0004);
        if (options == null) {
            return false;
        }
        if (index >= 0 && index < options.size()) {
            return "Shutter".equals(options.get(index));
        } else {
            return false;
        }
    }

    @Override
    public short getApertureProp() {
        return 6;
    }
}
