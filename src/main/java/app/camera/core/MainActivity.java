/*
 * The camera screen: it creates a PtpManager, connects the first attached USB camera (asking for
 * permission through a broadcast) or a network camera that CameraSearch finds, and once the camera
 * identifies itself builds a presenter chosen from its maker and model. Property values and
 * allowed lists from the session go to the presenter and to every added session listener, then
 * schedule one coalesced refresh that redraws the wheels, icons and buttons from the property
 * store. Touches and buttons call the presenter, whose answers come back as codes; any code other
 * than 8193 is shown as a toast. New pictures get a thumbnail and a download, and timelapse and
 * focus bracketing chain shots through completion callbacks. Most screen methods expect presenter
 * to be set, so the controls are wired only after attachPresenter has built it.
 */
package app.camera.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrovik.lvimpl.views.WheelView;
import com.ralrovik.ptpandroid.ConnectCallback;
import com.ralrovik.ptpandroid.DevicePropListener;
import com.ralrovik.ptpandroid.LiveViewFrame;
import com.ralrovik.ptpandroid.PreviewController;
import com.ralrovik.ptpandroid.PtpDeviceInfo;
import com.ralrovik.ptpandroid.PtpDownloadService;
import com.ralrovik.ptpandroid.PtpManager;
import com.ralrovik.ptpandroid.PtpObjectInfo;
import com.ralrovik.ptpandroid.SessionListener;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;

import app.camera.control.BulbShutterControl;
import app.camera.control.CanonLiveView;
import app.camera.control.ExposureController;
import app.camera.control.ShootingControl;
import app.camera.control.ToolbarPresenter;
import app.camera.model.ServiceRegistry;
import app.camera.util.CameraVendor;
import app.camera.util.WifiApChecker;
import app.camera.wifi.CameraSearch;
import app.flash.speedlite.FocusBracketDialog;
import app.flash.speedlite.SpeedliteDialog;
import app.flash.speedlite.TimelapseBulbDialog;

/**
 * The program's start: the camera screen.
 */
public class MainActivity extends AppCompatActivity implements ToolbarPresenter.ToolbarHost, ConnectCallback,
        SessionListener, PreviewController, CameraSearch.CameraHost {

    /**
     * The status line: the connect message or "not connected", the camera's maker and model, or
     * the Wi-Fi search messages.
     */
    private TextView statusView;

    // ---- the camera screen: the vendor's presenter and the controls wired to it ----
    ToolbarPresenter presenter;
    /**
     * Listeners added through addSessionListener; property events are forwarded to them after the
     * presenter has them.
     */
    private final ArrayList<SessionListener> sessionListeners = new ArrayList<>();
    /**
     * Main-looper handler for the coalesced refresh and the timelapse steps; removing a runnable
     * from it cancels that pending step.
     */
    private final Handler screenHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on the presenter's live-view-on value and cleared on its off value; it decides whether a
     * tap on the live view starts it or moves the focus point.
     */
    private boolean liveViewOn;
    /**
     * True from onExposureStarted to onExposureEnded; while set, refreshControls leaves the movie
     * button's enabled state alone and the timelapse button reads as stop.
     */
    private boolean exposing;
    /**
     * Whether the long-press runnable ran during the current touch, so finger-up ends a hold
     * instead of taking a shot.
     */
    private boolean captureHeld;
    /**
     * Index 0 to 2 into the x1, x5 and x10 steps shown on the zoom button.
     */
    private int liveViewZoom;
    /**
     * Kept for the presenter through the host's getter and setter; the activity itself never reads
     * it.
     */
    private int selectedIso;
    private int wheelPosition;
    /**
     * Changes only when the camera answers a mirror request with 8193, so the button shows the
     * camera's state, not the last tap.
     */
    private boolean mirrorUp;
    /**
     * Non-null only while the format popup is showing; its dismiss listener sets it back to null.
     */
    private PopupWindow formatPopup;
    /**
     * The adapters of the popup that is showing, kept so onFormatPicked can apply both lists'
     * choices.
     */
    private ToolbarPresenter.ToolbarAdapter firstFormats;
    private ToolbarPresenter.ToolbarAdapter secondFormats;

    /**
     * The status view is looked up before startPtp because connect callbacks write to it, and
     * cameraSearch must exist before onResume starts it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        statusView = findViewById(R.id.tv_status);
        statusView.setText(R.string.not_connected);
        startPtp();
        setupPictures();
        createCameraSearch();
    }

    /**
     * Builds the presenter that fits the connected camera (on the main thread, after the layout
     * is set) and wires the camera screen to it.
     */
    public void attachPresenter(final PtpDeviceInfo info) {
        // Everything below touches views and the presenter field, so the whole choice runs as one
        // main-thread task.
        runOnUiThread(() -> {
            // A missing maker becomes "" and matches no branch; the match ignores case, so "Nikon
            // Corporation" becomes "NIKON CORPORATION" and takes the Nikon branch.
            String maker = info.getManufacturer() == null ? "" : info.getManufacturer().toUpperCase(Locale.ROOT);
            String model = info.getModel() == null ? "" : info.getModel();
            if (maker.startsWith("CANON")) {
                // Every presenter gets this activity twice (as context and as host) and the shared
                // PtpManager.
                presenter = new CanonLiveView(this, this, ptpManager);
            } else if (maker.startsWith("NIKON")) {
                // Mirrorless bodies keep live view through a capture; the DSLRs stop it around one.
                presenter = model.startsWith("Z") ? new ExposureController(this, this, ptpManager)
                        : new BulbShutterControl(this, this, ptpManager);
            } else if (maker.startsWith("SONY")) {
                // The Sony presenter alone starts live view as soon as it is built.
                presenter = new ShootingControl(this, this, ptpManager);
                // its settings come with the camera's events once live view runs
                presenter.startLiveView();
            } else {
                // An unknown maker leaves presenter as it was (null on a first connect) and skips
                // the wiring, so the controls stay inert.
                return;
            }
            // Live view and mirror state start over for each new presenter; the camera's events
            // set liveViewOn again.
            liveViewOn = false;
            mirrorUp = false;
            // The wheels are bound to the properties this presenter names, so the wiring must
            // follow its creation.
            wireControls();
            wireDialogButtons();
            refreshControls();
        });
    }

    /** Shows a live-view frame (on the main thread) as the presenter decorates it. */
    public void decorateFrame(Bitmap frame) {
        ((ImageView) findViewById(R.id.iv_liveview)).setImageBitmap(presenter == null ? frame : presenter.decorateBitmap(frame));
    }

    /** A property value from the camera. */
    public void onCameraValue(short prop, int value) {
        // Values that arrive before a presenter exists are dropped; the refresh after
        // attachPresenter reads the store instead.
        if (presenter == null) {
            return;
        }
        presenter.onPropValueChanged(prop, value);
        // The loop runs over a copy, so a listener may add or remove listeners while it is called.
        for (SessionListener listener : new ArrayList<>(sessionListeners)) {
            listener.onPropValueChanged(prop, value);
        }
        if (presenter.isLiveViewOn(prop, value)) {
            // Only the off-to-on change resets the zoom and calls onLiveViewStarted; repeated on
            // values do nothing here.
            if (!liveViewOn) {
                liveViewOn = true;
                // the presenter sets the camera's zoom back to x1 as live view starts
                liveViewZoom = 0;
                ((Button) findViewById(R.id.btn_lv_zoom)).setText(R.string.lv_zoom);
                presenter.onLiveViewStarted();
            }
        } else if (presenter.isLiveViewOff(prop, value)) {
            // Any value the presenter counts as off clears the flag, so the next tap on the live
            // view starts it again.
            liveViewOn = false;
        }
        // A connect sends many values; refreshSoon turns them into one redraw instead of one per
        // value.
        refreshSoon();
    }

    /** A property's allowed values from the camera. */
    public void onCameraAllowedList(short prop, ArrayList<Integer> list) {
        // Lists that arrive before a presenter exists are dropped, the same as values.
        if (presenter == null) {
            return;
        }
        // The presenter gets the list first, then each session listener, over a copy for the same
        // reason as with values.
        presenter.onPropListChanged(prop, list);
        for (SessionListener listener : new ArrayList<>(sessionListeners)) {
            listener.onPropListChanged(prop, list);
        }
        refreshSoon();
    }

    private void wireControls() {
        // The capture button handles raw touches so it can tell a tap from a hold.
        findViewById(R.id.btn_capture).setOnTouchListener(this::onCaptureTouch);
        findViewById(R.id.btn_movie_rec).setOnClickListener(v -> {
            // One button both starts and stops recording, going by the presenter's recording
            // state; the label follows in refreshControls.
            if (presenter.isMovieRecording()) {
                presenter.stopMovieRecording();
            } else {
                presenter.startMovieRecording();
            }
            refreshControls();
        });
        findViewById(R.id.iv_liveview).setOnTouchListener(this::onLiveViewTouch);
        findViewById(R.id.btn_lv_zoom).setOnClickListener(v -> {
            // The zoom cycles through 0, 1 and 2; from 2, (2 + 1) % 3 gives 0, back to x1.
            liveViewZoom = (liveViewZoom + 1) % 3;
            presenter.setLiveViewZoom(liveViewZoom);
            ((Button) v).setText("LV ×" + new int[] {1, 5, 10}[liveViewZoom]);
        });
        // A step of -2 drives focus nearer and 2 drives it farther; a refusal is shown titled
        // "MF".
        findViewById(R.id.btn_mf_near).setOnClickListener(v -> presenter.driveFocus(-2, answer("MF")));
        findViewById(R.id.btn_mf_far).setOnClickListener(v -> presenter.driveFocus(2, answer("MF")));
        findViewById(R.id.iv_format1).setOnClickListener(this::openFormatPicker);
        wireWheel(R.id.wv_shutterspeed, presenter.getShutterSpeedProp());
        wireWheel(R.id.wv_aperture, presenter.getApertureProp());
        wireWheel(R.id.wv_iso, presenter.getIsoProp());
        wireWheel(R.id.wv_exposure, presenter.getExposureCompProp());
        wireWheel(R.id.wv_colortemp, presenter.getColorTempProp());
        // the camera's own bracketing: each tap picks the next of its values
        findViewById(R.id.btn_aeb).setOnClickListener(v -> {
            // Without a list of values the tap does nothing.
            ArrayList<Integer> values = presenter.getBracketingValues();
            if (values != null && !values.isEmpty()) {
                int current = presenter.getBracketing();
                // The value after the current one, wrapping: with [-1, 1, 2] and current 2,
                // indexOf gives 2 and (2 + 1) % 3 gives 0, so -1 is set. A current value missing
                // from the list gives indexOf -1, so the first value is picked.
                presenter.setBracketing(current, values.get((values.indexOf(current) + 1) % values.size()));
            }
        });
        findViewById(R.id.btn_quick_bracket).setOnClickListener(v -> presenter.quickBracket(1));
        findViewById(R.id.btn_expsim).setOnClickListener(v -> {
            presenter.setExposureSim(!presenter.isExposureSimOn());
            refreshControls();
        });
        findViewById(R.id.btn_mirror).setOnClickListener(v -> {
            // The request is for the opposite of the confirmed state; a tap before the answer
            // comes asks for the same state again.
            boolean up = !mirrorUp;
            DevicePropListener refusal = answer("Mirror");
            presenter.setMirrorUp(up, code -> {
                // Only 8193 updates mirrorUp; the shared answer listener then toasts any other
                // code, and the buttons redraw either way.
                if (code == 8193) {
                    mirrorUp = up;
                }
                refusal.onDevicePropChanged(code);
                refreshControls();
            });
        });
    }

    /** Finger down: half press; up: shoot (or end a hold); a hold: the long-press start and end. */
    private final Runnable captureHold = () -> {
        // Runs only if the finger stays down past the long-press timeout; the hold is then begun
        // on the presenter.
        captureHeld = true;
        presenter.handleHoldStart();
    };

    /**
     * Down begins the press and schedules the hold; up cancels it and ends either the hold or the
     * tap; cancel drops the hold and tells the presenter.
     */
    private boolean onCaptureTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                captureHeld = false;
                presenter.handleTouchDown(event);
                // The system's long-press timeout sets when a press counts as a hold.
                view.postDelayed(captureHold, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
                // Removing the hold first means that a release before the timeout never starts a
                // hold, and a plain touch-up follows.
                view.removeCallbacks(captureHold);
                if (captureHeld) {
                    presenter.handleHoldEnd(event);
                } else {
                    presenter.handleTouchUp(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                view.removeCallbacks(captureHold);
                presenter.handleTouchCancel(event);
                break;
        }
        // Returning true claims the whole gesture, so the up and cancel events reach this
        // listener.
        return true;
    }

    /** A tap on the live view starts it, or once it runs, moves the AF point there. */
    private boolean onLiveViewTouch(View view, MotionEvent event) {
        // Only finger-up acts; returning true for the rest still claims the gesture so the up
        // event arrives.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        if (!liveViewOn) {
            presenter.startLiveView();
        } else if (presenter.isTouchFocusSupported()) {
            // In the camera's image coordinates, or in percent where it gives no size
            int width = presenter.getWidth() > 0 ? presenter.getWidth() : 100;
            int height = presenter.getHeight() > 0 ? presenter.getHeight() : 100;
            // The tap scales from view pixels to the camera's size: a 1000-pixel-wide view, a
            // width of 6000 and x = 250 give 250 * 6000 / 1000 = 1500. Math.max keeps a zero-size
            // view from dividing by zero.
            presenter.setFocusPoint((int) (event.getX() * width / Math.max(1, view.getWidth())),
                    (int) (event.getY() * height / Math.max(1, view.getHeight())));
        }
        return true;
    }

    /**
     * Builds a listener that ignores 8193 and toasts any other code in hex, masked to 16 bits; -1,
     * for example, shows as "0xffff".
     */
    private DevicePropListener answer(String what) {
        return code -> {
            if (code != 8193) {
                showTitled(what, "0x" + Integer.toHexString(code & 0xFFFF));
            }
        };
    }

    /** The values a wheel offers: the camera's allowed list, or the indexes of its options. */
    private ArrayList<Integer> wheelValues(short prop) {
        // Order of choice: the camera's allowed list, else one index per option (three options
        // give [0, 1, 2]), else the presenter's exposure compensation values for that property,
        // else null.
        ArrayList<Integer> values = ptpManager.getPropList(prop);
        ArrayList<String> options = ptpManager.getPropOptions(prop);
        if (values == null && options != null) {
            values = new ArrayList<>();
            for (int i = 0; i < options.size(); i++) {
                values.add(i);
            }
        }
        if (values == null && prop == presenter.getExposureCompProp()) {
            values = presenter.getExposureCompValues();
        }
        return values;
    }

    /**
     * Each pick looks the values up again, so the wheel index maps into the current list; an index
     * past its end is ignored.
     */
    private void wireWheel(int id, short prop) {
        ((WheelView) findViewById(id)).setOnWheelItemSelectedListener(index -> {
            ArrayList<Integer> values = wheelValues(prop);
            if (values != null && index < values.size()) {
                // The answer is titled with the picked value's label, so a refusal names the
                // value.
                ptpManager.setPropChoiceCallback(prop, values.get(index), answer(presenter.getItemLabel(prop, values.get(index))));
            }
        });
    }

    /**
     * The labels come from the presenter in list order, so an index on the wheel matches an index
     * in wheelValues.
     */
    private void fillWheel(int id, short prop) {
        WheelView wheel = findViewById(id);
        ArrayList<Integer> values = wheelValues(prop);
        ArrayList<String> labels = new ArrayList<>();
        if (values != null) {
            for (int value : values) {
                labels.add(presenter.getItemLabel(prop, value));
            }
        }
        wheel.setItems(labels);
        // The current value is found in the list by value; a value that is not in the list gives
        // -1 and leaves the wheel's selection as it was.
        int index = values == null ? -1 : values.indexOf(ptpManager.getPropChoiceIndex(prop));
        if (index >= 0) {
            wheel.selectIndex(index);
        }
    }

    private void showIcon(int id, short prop) {
        // A negative value means none is known and clears the icon.
        int value = ptpManager.getPropChoiceIndex(prop);
        ((ImageView) findViewById(id)).setImageDrawable(value < 0 ? null : presenter.getIcon(prop, value));
    }

    /** One refresh for the events that come in one pass of the main loop (a connect brings dozens). */
    private final Runnable refreshTask = this::refreshControls;

    /**
     * Removing before posting leaves at most one refresh pending, so a burst of events in one pass
     * of the main loop gives a single redraw.
     */
    private void refreshSoon() {
        screenHandler.removeCallbacks(refreshTask);
        screenHandler.post(refreshTask);
    }

    /**
     * Redraws every control from the property store and the presenter; with no presenter, nothing
     * is wired yet and it returns.
     */
    private void refreshControls() {
        if (presenter == null) {
            return;
        }
        fillWheel(R.id.wv_shutterspeed, presenter.getShutterSpeedProp());
        fillWheel(R.id.wv_aperture, presenter.getApertureProp());
        fillWheel(R.id.wv_iso, presenter.getIsoProp());
        fillWheel(R.id.wv_exposure, presenter.getExposureCompProp());
        fillWheel(R.id.wv_colortemp, presenter.getColorTempProp());
        showIcon(R.id.iv_metering, presenter.getMeteringProp());
        showIcon(R.id.iv_drivemode, presenter.getDriveModeProp());
        showIcon(R.id.iv_wb, presenter.getWhiteBalanceProp());
        showIcon(R.id.iv_picstyle, presenter.getPictureStyleProp());
        showIcon(R.id.iv_mode, presenter.getExposureModeProp());
        // the wheels the exposure mode leaves to the user; colour temperature with that white balance
        int mode = ptpManager.getPropChoiceIndex(presenter.getExposureModeProp());
        // Shutter speed is free in manual or shutter-priority mode; aperture, in manual or
        // aperture-priority mode.
        findViewById(R.id.wv_shutterspeed).setEnabled(presenter.isManualMode(mode) || presenter.isShutterMode(mode));
        findViewById(R.id.wv_aperture).setEnabled(presenter.isManualMode(mode) || presenter.isApertureMode(mode));
        // The colour temperature wheel and its two lines show only for a white balance the
        // presenter counts as colour temperature.
        int colorTemp = presenter.isColorTempWhiteBalance(ptpManager.getPropChoiceIndex(presenter.getWhiteBalanceProp())) ? View.VISIBLE : View.GONE;
        for (int id : new int[] {R.id.wv_colortemp, R.id.line_above_colortemp, R.id.line_below_colortemp}) {
            findViewById(id).setVisibility(colorTemp);
        }
        // A negative battery value or shot count means unknown: no icon, an empty count.
        int battery = ptpManager.getPropChoiceIndex(presenter.getBatteryLevelProp());
        ((ImageView) findViewById(R.id.iv_battery)).setImageDrawable(battery < 0 ? null : presenter.getBatteryIcon(battery));
        int shots = ptpManager.getPropChoiceIndex(presenter.getShotsLeftProp());
        ((TextView) findViewById(R.id.tv_shots)).setText(shots < 0 ? "" : String.valueOf(shots));
        Button movie = findViewById(R.id.btn_movie_rec);
        movie.setText(presenter.isMovieRecording() ? R.string.movie_stop : R.string.movie_rec);
        // During an exposure the movie button keeps its enabled state.
        if (!exposing) {
            movie.setEnabled(presenter.canRecordMovie());
        }
        findViewById(R.id.btn_mf_near).setEnabled(presenter.isManualFocusSupported());
        findViewById(R.id.btn_mf_far).setEnabled(presenter.isManualFocusSupported());
        findViewById(R.id.btn_lv_zoom).setEnabled(presenter.isLiveViewZoomSupported());
        showDialogButtons();
        showBracketingAndMirror();
        presenter.updateFormatIcon();
    }

    /** Bracketing where the camera has it, exposure simulation where the presenter gives it, the mirror on a Canon. */
    private void showBracketingAndMirror() {
        // The bracketing button needs both the presenter's support and a list of values to cycle
        // through.
        Button aeb = findViewById(R.id.btn_aeb);
        aeb.setVisibility(presenter.isBracketingSupported() && presenter.getBracketingValues() != null ? View.VISIBLE : View.GONE);
        int step = presenter.getBracketing();
        // A step of -1 shows the "off" text; any other step is shown as its number.
        aeb.setText(getString(R.string.aeb, step == -1 ? getString(R.string.aeb_off) : String.valueOf(step)));
        // Quick bracketing shows only once the shutter speed's allowed list is known.
        findViewById(R.id.btn_quick_bracket).setVisibility(
                ptpManager.getPropList(presenter.getShutterSpeedProp()) != null ? View.VISIBLE : View.GONE);
        Button expSim = findViewById(R.id.btn_expsim);
        // Exposure simulation shows where the presenter has a property for it (not -1), and always
        // with ExposureController.
        expSim.setVisibility(presenter.getExposureSimProp() != -1 || presenter instanceof ExposureController ? View.VISIBLE : View.GONE);
        expSim.setText(presenter.isExposureSimOn() ? R.string.expsim_on : R.string.expsim_off);
        Button mirror = findViewById(R.id.btn_mirror);
        mirror.setVisibility(presenter.isMirrorSupported() ? View.VISIBLE : View.GONE);
        mirror.setText(mirrorUp ? R.string.mirror_up : R.string.mirror_down);
    }

    /** The format picker: the presenter's format lists in a popup below the format button. */
    private void openFormatPicker(View anchor) {
        // No popup opens without format lists, or when the two adapters offer nothing to choose.
        if (presenter.getFormatListCount() == 0) {
            return;
        }
        ToolbarPresenter.ToolbarAdapter first = presenter.createFirstFormatAdapter();
        ToolbarPresenter.ToolbarAdapter second = presenter.createSecondFormatAdapter();
        if (!presenter.hasFormatChoices(first, second)) {
            return;
        }
        // The camera's current formats are marked in both lists before they show.
        presenter.selectCurrentFormats(first, second);
        LinearLayout lists = new LinearLayout(this);
        lists.setOrientation(LinearLayout.VERTICAL);
        lists.setBackgroundColor(0xFF263238);
        for (ToolbarPresenter.ToolbarAdapter adapter : new ToolbarPresenter.ToolbarAdapter[] {first, second}) {
            RecyclerView list = new RecyclerView(this);
            list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            list.setAdapter(adapter);
            lists.addView(list);
        }
        firstFormats = first;
        secondFormats = second;
        // A focusable popup, so a tap outside closes it; closing runs the listener that sets
        // formatPopup to null.
        formatPopup = new PopupWindow(lists, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        formatPopup.setOnDismissListener(() -> formatPopup = null);
        formatPopup.showAsDropDown(anchor);
    }

    // ---- ToolbarPresenter.ToolbarHost ----

    /** A format was picked: the popup closes and the presenter applies both lists' choices. */
    @Override
    public void onFormatPicked() {
        // A pick when no popup is showing is ignored.
        if (formatPopup == null) {
            return;
        }
        // The dismiss comes first; the choices are then applied from the adapters kept when the
        // popup opened.
        formatPopup.dismiss();
        presenter.applyFormats(firstFormats, secondFormats);
    }

    @Override
    public void showText(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showTitled(String title, String text) {
        showText(title + ": " + text);
    }

    /** A value the presenter sets on the app's side goes through the property store and its event. */
    @Override
    public void setLocalPropValue(short prop, int value) {
        // The value goes into PtpManager's store, whose event brings it back through
        // onPropValueChanged like a camera value.
        ptpManager.onPropValueSet(prop, value);
    }

    @Override
    public void onLiveViewSetUp() {
        refreshControls();
    }

    @Override
    public void onFormatsChanged() {
        refreshControls();
    }

    @Override
    public void onImageSizesChanged() {
        refreshControls();
    }

    @Override
    public void onBracketingChanged() {
        refreshControls();
    }

    @Override
    public void onFocusDialogClosed() {
        refreshControls();
    }

    /** A bulb or timed exposure started. */
    @Override
    public void onExposureStarted() {
        // The timelapse button turns into a stop button here, before any refresh.
        exposing = true;
        showText("Exposure started");
        showDialogButtons();
    }

    /** The exposure ended (told once more on an abort). */
    @Override
    public void onExposureEnded() {
        // The guard makes a second end, as on an abort, do nothing, so the toast shows once.
        if (exposing) {
            exposing = false;
            showText("Exposure done");
            refreshControls();
        }
    }

    @Override
    public boolean isLiveViewOn() {
        return liveViewOn;
    }

    @Override
    public boolean isOpen() {
        // The host always reports itself as not open.
        return false;
    }

    @Override
    public int getSelectedIso() {
        return selectedIso;
    }

    @Override
    public void setSelectedIso(int value) {
        selectedIso = value;
    }

    @Override
    public int getWheelPosition() {
        return wheelPosition;
    }

    @Override
    public void setWheelPosition(int value) {
        wheelPosition = value;
    }

    @Override
    public void addSessionListener(SessionListener listener) {
        sessionListeners.add(listener);
    }

    @Override
    public void removeSessionListener(SessionListener listener) {
        sessionListeners.remove(listener);
    }

    /** Focus bracketing: a shot, a focus step, and again, count shots in all. */
    @Override
    public void startFocusBracketing(int step, int count) {
        // Recursive: with count 3 it shoots, steps focus, shoots, steps, shoots; the call with
        // count 1 shoots and stops. The next call follows the focus answer whatever its code.
        if (presenter == null || count <= 0) {
            return;
        }
        presenter.takePicture(() -> {
            if (count > 1) {
                presenter.driveFocus(step, code -> startFocusBracketing(step, count - 1));
            }
        });
    }

    /**
     * Timelapse: numPics shots (bulb exposures of bulbTime s when useBulb), interval s apart;
     * skipFirst takes the first shot at once instead of after an interval.
     */
    @Override
    public void startTimelapse(int interval, int numPics, boolean skipFirst, boolean useBulb, int bulbTime) {
        // The flag is set before the first shot, so the button already reads as stop.
        timelapseRunning = true;
        showDialogButtons();
        // The first shot waits 0 s with skipFirst, otherwise one interval.
        timelapseShot(interval, numPics, useBulb, bulbTime, skipFirst ? 0 : interval);
    }

    private void timelapseShot(int interval, int left, boolean useBulb, int bulbTime, int delaySeconds) {
        // A cleared flag ends the chain here, even when a shot's callback arrives after the stop.
        if (!timelapseRunning) {
            return;
        }
        // Running out of shots, or losing the presenter, ends the run the same way the button
        // does.
        if (presenter == null || left <= 0) {
            stopTimelapse();
            return;
        }
        // Only the newest pending step is kept, so stopTimelapse can cancel it.
        timelapseStep = () -> {
            // The next shot is scheduled from this shot's completion, so the interval counts from
            // when a shot ends: an interval of 10 with a bulb time of 30 starts a shot about every
            // 40 s.
            Runnable next = () -> timelapseShot(interval, left - 1, useBulb, bulbTime, interval);
            if (useBulb) {
                presenter.startTimedExposure(bulbTime, next);
            } else {
                presenter.takePicture(next);
            }
        };
        // The long multiplication keeps a large delay in seconds from overflowing int.
        screenHandler.postDelayed(timelapseStep, delaySeconds * 1000L);
    }

    // ---- the dialogs: focus bracketing, speedlite, timelapse/bulb ----
    private boolean timelapseRunning;
    /**
     * The step now posted on screenHandler, removed by stopTimelapse.
     */
    private Runnable timelapseStep;

    private void wireDialogButtons() {
        // The focus dialog reports back through startFocusBracketing on this host.
        findViewById(R.id.btn_focusbracket).setOnClickListener(v -> new FocusBracketDialog().showFocusDialog(this));
        findViewById(R.id.btn_speedlite).setOnClickListener(v -> {
            SpeedliteDialog dialog = new SpeedliteDialog();
            dialog.setController(presenter);
            dialog.showIn(this);
        });
        findViewById(R.id.btn_timelapse).setOnClickListener(v -> {
            // While a run or an exposure is going, the same button stops it: it ends a running
            // exposure first, then the timelapse.
            if (timelapseRunning || exposing) {
                if (exposing) {
                    presenter.endTimedExposure();
                }
                stopTimelapse();
                return;
            }
            TimelapseBulbDialog dialog = new TimelapseBulbDialog();
            // The dialog's host is the presenter, not the activity.
            dialog.setHost(presenter);
            dialog.showFor(this);
        });
    }

    /** Each dialog's button where the camera's presenter supports it; the timelapse one stops a run. */
    private void showDialogButtons() {
        // Called before attachPresenter has built a presenter, it does nothing.
        if (presenter == null) {
            return;
        }
        findViewById(R.id.btn_focusbracket).setVisibility(presenter.isManualFocusSupported() ? View.VISIBLE : View.GONE);
        // The speedlite button shows only when the presenter has speedlite settings.
        findViewById(R.id.btn_speedlite).setVisibility(presenter.getSpeedliteSettings() != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_timelapse).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.btn_timelapse)).setText(timelapseRunning || exposing ? R.string.button_stop_timelapse : R.string.button_timelapse);
    }

    /** Ends a timelapse: no further shot starts (the button ends a running exposure first). */
    private void stopTimelapse() {
        // Clearing the flag stops a shot already under way from scheduling another;
        // removeCallbacks drops the one waiting.
        timelapseRunning = false;
        screenHandler.removeCallbacks(timelapseStep);
        showDialogButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Wi-Fi search runs only while the screen is in front.
        cameraSearch.start(this);
    }

    @Override
    protected void onPause() {
        // The search is paused before super.onPause so it stops while the activity is still in the
        // resumed state.
        cameraSearch.pauseSearch();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in startPtp is unregistered here, before the search stops and
        // the camera disconnects.
        unregisterReceiver(usbPermissionReceiver);
        cameraSearch.stopSearch();
        ptpManager.disconnect();
        super.onDestroy();
    }

    // ---- pictures: the newest one's thumbnail, its download, and viewing it in another app ----
    private static final int NOTIFICATION_REQUEST = 2;
    private ImageView thumbnailView;
    private int newestPicture;

    private void setupPictures() {
        // A tap on the thumbnail opens the newest picture in another app.
        thumbnailView = findViewById(R.id.iv_thumbnail);
        thumbnailView.setOnClickListener(v -> viewNewestPicture());
        // from Android 13 on, the download notification shows only with this permission
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The request code 2 differs from LOCATION_REQUEST, so onLocationResult ignores this
            // result.
            requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_REQUEST);
        }
    }

    /** Shows a new picture's thumbnail and downloads it into the app's storage. */
    private void showNewPicture(int handle) {
        // A handle without object info is skipped, leaving the thumbnail and newestPicture as they
        // were.
        PtpObjectInfo info = ptpManager.getObjectInfo(handle);
        if (info == null) {
            return;
        }
        newestPicture = handle;
        // The thumbnail comes from PtpManager's cache.
        thumbnailView.setImageBitmap(ptpManager.getBitmapFromCache(handle));
        // The file takes the camera's file name, under the app's files directory.
        downloadPicture(handle, new File(getFilesDir(), info.getFileName()));
    }

    /** The download service is bound, so its notification shows, until the download ends. */
    private void downloadPicture(int handle, File file) {
        // The connection does nothing itself; binding alone keeps the service up for the download.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent service = new Intent(this, PtpDownloadService.class);
        // The service gets a Messenger on a main-looper handler that handles no messages.
        service.putExtra("MSG", new Messenger(new Handler(Looper.getMainLooper())));
        bindService(service, connection, BIND_AUTO_CREATE);
        // The service is unbound when the download reports back, whether ok is true or false.
        ptpManager.requestDownload(handle, file, null, (h, ok) -> unbindService(connection));
    }

    private void viewNewestPicture() {
        // 0 means no picture; no URL or an empty one does nothing.
        String url = newestPicture == 0 ? null : ptpManager.getObjectUrl(this, newestPicture);
        if (url == null || url.isEmpty()) {
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.parse(url), "image/*");
        // With no app that can view the picture, the tap does nothing.
        try {
            startActivity(view);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    // ---- PTP: the camera over USB or PTP/IP ----
    private static final String ACTION_USB_PERMISSION = "app.camera.core.USB_PERMISSION";

    /**
     * The one PtpManager, made in startPtp and used by the presenters and the camera search.
     */
    PtpManager ptpManager;

    /**
     * Gets the answer to the permission request and connects only when a device is present and
     * permission was granted.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                ptpManager.connectUsb((UsbManager) getSystemService(USB_SERVICE), device.getDeviceId(), MainActivity.this);
            }
        }
    };

    /**
     * The receiver is registered before connectUsbCamera can ask for permission, so the answer
     * cannot arrive unheard; the intent names this package.
     */
    private void startPtp() {
        ptpManager = new PtpManager(this, this, this);
        ContextCompat.registerReceiver(this, usbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED);
        connectUsbCamera();
    }

    /** Connects the attached USB device, asking for the permission first where it is missing. */
    private void connectUsbCamera() {
        UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        // The return at the end of the loop body means only the first device in the list is
        // connected or asked about.
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (manager.hasPermission(device)) {
                ptpManager.connectUsb(manager, device.getDeviceId(), this);
            } else {
                Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
                manager.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent,
                        Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            }
            return;
        }
    }

    PtpManager getPtpManager() {
        return ptpManager;
    }

    /** The camera is identified: shows its maker and model. */
    void onCameraConnected(PtpDeviceInfo info) {
        // The status shows maker and model as given, including "null" for a missing part.
        statusView.setText(info.getManufacturer() + " " + info.getModel());
        attachPresenter(info);
        // The JSON-RPC camera lists its pictures only after leaving shooting; PTP cameras list
        // them (GetObjectHandles) while shooting goes on.
        if (ptpManager.isOperationSupported((short) 0x1007)) {
            ptpManager.loadObjects(info.getModel());
        }
    }

    /**
     * A null or empty message shows "not connected"; any other message is shown as is.
     */
    private void showConnectMessage(String m) {
        if (m == null || m.isEmpty()) {
            statusView.setText(R.string.not_connected);
        } else {
            statusView.setText(m);
        }
    }

    // ConnectCallback
    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // Stopping the connection shows "not connected".
        showConnectMessage(null);
    }

    @Override
    public void onMessage(String m) {
        showConnectMessage(m);
    }

    @Override
    public void onError(String m) {
        showConnectMessage(m);
    }

    @Override
    public void onWarning(String m) {
        showConnectMessage(m);
    }

    @Override
    public void onEvent(PtpDeviceInfo info) {
        // The event brings the camera's device info and leads to onCameraConnected.
        onCameraConnected(info);
    }

    // PreviewController
    @Override
    public void setPreviewFrame(LiveViewFrame frame) {
        // a frame without a picture is skipped: the view keeps the last one
        if (frame.getBitmap() != null) {
            decorateFrame(frame.getBitmap());
        }
    }

    @Override
    public boolean isRunning() {
        // The preview counts as running until the activity finishes, and never as paused.
        return !isFinishing();
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    // SessionListener
    @Override
    public void onObjectAdded(int handle) {
        // Each new object becomes the newest picture, its thumbnail is shown, and it is
        // downloaded.
        showNewPicture(handle);
    }

    @Override
    public void onObjectRemoved(int handle) {
        // Only removing the picture being shown clears the thumbnail and the newest handle.
        if (handle == newestPicture) {
            newestPicture = 0;
            thumbnailView.setImageDrawable(null);
        }
    }

    @Override
    public void handleObjectRemoved(int handle) {
    }

    @Override
    public void onStoreChanged(int handle) {
    }

    @Override
    public void onNotice(String title, String text) {
        Toast.makeText(this, title + ": " + text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPropValueChanged(short prop, int value) {
        // Property events from PtpManager all go through onCameraValue and its presenter check.
        onCameraValue(prop, value);
    }

    @Override
    public void sendOperation(short opCode) {
    }

    @Override
    public void onPropListChanged(short prop, ArrayList<Integer> allowed) {
        onCameraAllowedList(prop, allowed);
    }

    @Override
    public void reset() {
    }

    @Override
    public void selectObject(int id) {
    }

    @Override
    public void open() {
    }

    /** The session ended: the live view lets go of the frame its preview source recycles. */
    @Override
    public void close() {
        // The status line goes back to "not connected" as the session ends.
        showConnectMessage(null);
        ((ImageView) findViewById(R.id.iv_liveview)).setImageDrawable(null);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result goes to onLocationResult, which keeps only the location request.
        onLocationResult(requestCode, grantResults);
    }

    // ---- Wi-Fi: finding the camera and joining its network ----

    private static final int LOCATION_REQUEST = 1;
    CameraSearch cameraSearch;

    private void createCameraSearch() {
        cameraSearch = new CameraSearch();
        // The search reports back through this activity as its CameraHost.
        cameraSearch.setListener(this);
    }

    private void onLocationResult(int requestCode, int[] grantResults) {
        if (requestCode != LOCATION_REQUEST) {
            return;
        }
        // An empty result, as when the request is cancelled, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraSearch.onLocationGranted();
        } else {
            cameraSearch.onLocationDenied();
        }
    }

    @Override
    public int getLocationRequestCode() {
        return LOCATION_REQUEST;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void logEvent(String bucket, String name) {
        Log.d(bucket, name);
    }

    @Override
    public void logEventDetail(String bucket, String name, String details) {
        Log.d(bucket, name + ": " + details);
    }

    @Override
    public void showMessage(int messageId, String param) {
        // A messageId of 0 shows param as it is; otherwise param fills the string resource.
        statusView.setText(messageId == 0 ? param : getString(messageId, param));
    }

    @Override
    public InetAddress resolveHost(String ip) {
        // An address that cannot be resolved gives null instead of an exception.
        try {
            return InetAddress.getByName(ip);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void connectCamera(InetAddress address, CameraVendor vendor) {
        // The camera search gets the connect callbacks for a network camera.
        ptpManager.connectNetwork(address, cameraSearch);
    }

    @Override
    public void connectCameraWithListener(InetAddress address, CameraVendor vendor, ConnectCallback listener) {
        // Here the caller's listener gets the callbacks instead of the camera search.
        ptpManager.connectNetwork(address, listener);
    }

    @Override
    public void notifyUpnpDevice(ServiceRegistry device) {
        // A device the search found is connected through its remote API, again reporting to the
        // camera search.
        ptpManager.connectRemoteApi(device, cameraSearch);
    }

    @Override
    public String getHostAddress() {
        // The device's own address on the Wi-Fi network, from WifiApChecker.
        return WifiApChecker.getHostAddress(this);
    }
}
