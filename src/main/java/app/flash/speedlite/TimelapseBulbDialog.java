/*
 * Dialog fragment for choosing a timelapse interval, picture count, a skip-first option and an
 * optional bulb exposure time, with a live estimate of the total run time. onCreateView wires the
 * buttons, then loads saved values from the default SharedPreferences into the widgets. Every
 * widget listener sends its change through setIntervalSettings or setBulbSettings, which update
 * the fields and recompute the estimate. Start saves the fields and passes them to the activity,
 * which must implement ToolbarPresenter.ToolbarHost. Bulb availability comes from the presenter
 * given to setHost and is re-checked on camera property callbacks, so setHost, setMaxPics and
 * setShutterMs belong before the view is created.
 */
package app.flash.speedlite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.camera.core.R;

import app.camera.control.ToolbarPresenter;

import com.ralrovik.ptpandroid.SessionListener;

import java.util.ArrayList;

/** Timelapse and bulb exposure settings dialog. */
public class TimelapseBulbDialog extends DialogFragment implements SessionListener {
    /**
     * Fixed picture-count steps. Above 25, initIntervalControls adds steps of 25 from 50 up to
     * maxPics.
     */
    private static final int[] PIC_COUNTS = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 25 };

    private ToolbarPresenter host;
    private SharedPreferences prefs;
    private TextView totalTimeView;
    private NumberPicker secondsPicker;
    private NumberPicker minutesPicker;
    private NumberPicker picCountPicker;
    private CheckBox skipCheck;
    private EditText bulbTimeEdit;
    private CheckBox bulbCheck;
    private ImageView bulbImage;
    private TextView bulbTimeLabel;
    /**
     * Upper limit for the picture-count list. setMaxPics turns a non-positive value into 1500.
     */
    private int maxPics = 500;
    private String[] picCountLabels;
    /**
     * Exposure length in milliseconds, used for the estimate only when bulb is off. With 0,
     * exposure adds nothing.
     */
    private int shutterMs = 0;
    /**
     * Current selection, interval in seconds. It is written to preferences and handed to the host
     * on Start.
     */
    int interval;
    int numPics;
    boolean skipFirst;
    boolean useBulb;
    /**
     * Bulb exposure per picture, in seconds.
     */
    int bulbTime;

    private void initBulbControls(View parent) {
        bulbImage = parent.findViewById(R.id.imgBulb);
        bulbTimeLabel = parent.findViewById(R.id.bulbTimeS);
        bulbTimeEdit = parent.findViewById(R.id.bulbTime);
        bulbCheck = parent.findViewById(R.id.cb_useBulb);
        // The check box and text are set before their listeners are attached below, so loading
        // them fires no callbacks.
        useBulb = prefs.getBoolean("useBulb", false);
        bulbCheck.setChecked(useBulb);
        bulbTime = prefs.getInt("bulbTime", 30);
        bulbTimeEdit.setText("" + bulbTime);
        // Calls updateTotalTime, so totalTimeView and the interval fields must already be set by
        // initIntervalControls.
        setBulbSettings(useBulb, bulbTime);
        // May override the loaded bulb choice to match what the camera allows.
        updateBulbVisibility();

        bulbTimeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit checks the box, which also triggers the checked listener. An empty
                // field still yields bulb off with time 0.
                bulbCheck.setChecked(true);
                if (s.toString().length() == 0) {
                    setBulbSettings(false, 0);
                } else {
                    setBulbSettings(bulbCheck.isChecked(), Integer.parseInt(s.toString()));
                }
                if (isVisible()) {
                    refreshLandscapeLayout();
                }
            }
        });

        // Re-applies the landscape window flags whenever the field gains or loses focus.
        bulbTimeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (isVisible()) {
                    refreshLandscapeLayout();
                }
            }
        });

        bulbCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String sec = bulbTimeEdit.getText().toString();
                if (sec.length() == 0) {
                    setBulbSettings(false, 0);
                } else {
                    setBulbSettings(bulbCheck.isChecked(), Integer.parseInt(sec));
                }
            }
        });
    }

    private void initIntervalControls(View parent) {
        ArrayList<Integer> picCounts = new ArrayList<Integer>();
        int cnt;

        // Copies leading steps up to maxPics and stops at the first larger one. With maxPics 12
        // the list is 1 to 10.
        for (cnt = 0; cnt < PIC_COUNTS.length && maxPics >= PIC_COUNTS[cnt]; ++cnt) {
            picCounts.add(PIC_COUNTS[cnt]);
        }
        // With maxPics 500 the list continues 50, 75 … 475, then 500. With maxPics 60 it adds 50,
        // then 60.
        if (maxPics > PIC_COUNTS[PIC_COUNTS.length - 1]) {
            int i = 50;
            while (maxPics > i) {
                picCounts.add(i);
                i += 25;
            }
            picCounts.add(maxPics);
        }
        // The picker's value is an index into these labels, so the listeners parse the selected
        // label back into a count.
        picCountLabels = new String[picCounts.size()];
        for (int i = 0; i < picCountLabels.length; ++i) {
            picCountLabels[i] = picCounts.get(i).toString();
        }
        secondsPicker = parent.findViewById(R.id.np_seconds);
        // Seconds 0–59 and minutes 0–119 give intervals up to 7199 s.
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);
        secondsPicker.setWrapSelectorWheel(true);
        secondsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    public void onValueChange(NumberPicker picker,
                                              int oldVal, int newVal) {
                        // Interval in seconds is minutes times 60 plus seconds. For example, 2 min
                        // 5 s gives 125.
                        setIntervalSettings(minutesPicker.getValue() * 60 + secondsPicker.getValue(),
                                Integer.valueOf(picCountLabels[picCountPicker.getValue()]), skipCheck.isChecked());
                    }
                });
        minutesPicker = parent.findViewById(R.id.np_minutes);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(119);
        minutesPicker.setWrapSelectorWheel(true);
        minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    public void onValueChange(NumberPicker picker,
                                              int oldVal, int newVal) {
                        setIntervalSettings(minutesPicker.getValue() * 60 + secondsPicker.getValue(),
                                Integer.valueOf(picCountLabels[picCountPicker.getValue()]), skipCheck.isChecked());
                    }
                });
        picCountPicker = parent.findViewById(R.id.np_piccount);
        picCountPicker.setMinValue(0);
        picCountPicker.setMaxValue(Math.max(picCountLabels.length - 1, 0));
        // With no labels the picker shows a single "1".
        picCountPicker.setDisplayedValues(picCountLabels.length > 0 ? picCountLabels : new String[] { "1" });
        picCountPicker.setWrapSelectorWheel(true);
        picCountPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    public void onValueChange(NumberPicker picker, int oldVal,
                                              int newVal) {
                        setIntervalSettings(minutesPicker.getValue() * 60 + secondsPicker.getValue(),
                                Integer.valueOf(picCountLabels[picCountPicker.getValue()]), skipCheck.isChecked());
                    }
                });
        skipCheck = parent.findViewById(R.id.cb_skip);
        skipCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setIntervalSettings(minutesPicker.getValue() * 60 + secondsPicker.getValue(),
                                Integer.valueOf(picCountLabels[picCountPicker.getValue()]), skipCheck.isChecked());
                    }
                });

        // The saved interval is split back into its pickers. For example, 125 gives 2 minutes and
        // 5 seconds.
        interval = prefs.getInt("interval", 0);
        minutesPicker.setValue(interval / 60);
        secondsPicker.setValue(interval % 60);
        // A saved count above the current maximum is clamped.
        numPics = Math.min(prefs.getInt("numPics", 1), maxPics);
        int pos = 0;
        // The list is ascending, so this picks the largest step not above the saved count. A saved
        // 12 with steps …10, 15 selects 10, and numPics becomes 10.
        for (int i = 0; i < picCounts.size(); i++) {
            if (numPics >= picCounts.get(i)) {
                pos = i;
            }
        }
        picCountPicker.setValue(pos);

        skipFirst = prefs.getBoolean("skipFirst", true);
        skipCheck.setChecked(skipFirst);

        setIntervalSettings(interval, picCounts.get(pos), skipFirst);
    }

    private void updateTotalTime() {
        // Gaps between shots: numPics−1 when skipping the first of several, or for a single bulb
        // shot, otherwise numPics. Exposure adds bulbTime per shot, or shutterMs/1000 in total.
        // Example: interval 10, 5 shots, skip on, shutterMs 500 gives 10·4 + 2500/1000 = 42 s.
        int duration = interval * (numPics - (numPics > 1 && skipFirst ? 1 : (numPics == 1 && useBulb ? 1 : 0))) + 
                (useBulb ? (numPics * bulbTime) : (numPics * shutterMs / 1000));
        // Splits seconds into h/m/s. For example, 3725 gives 5 s, then 62 min gives 2 min, then 1
        // h.
        long secs = duration % 60;
        duration /= 60;
        long mins = duration % 60;
        duration /= 60;
        long hours = duration;
        // The format is chosen by the largest nonzero unit.
        CharSequence text = hours > 0 ?
                        requireActivity().getResources().getString(R.string.totaltime_hms, hours, mins, secs) :
                        (mins > 0 ?
                                        requireActivity().getResources().getString(R.string.totaltime_ms, mins, secs) :
                                        requireActivity().getResources().getString(R.string.totaltime_s, secs));
        totalTimeView.setText("" + text);
    }

    private void updateBulbVisibility() {
        // Without a host the loaded bulb settings are left as they are.
        if (host == null) {
            return;
        }
        // If bulb is unsupported, the controls are hidden and execution falls through to the final
        // line, forcing bulb off.
        if (!host.isBulbSupported()) {
            bulbCheck.setVisibility(View.GONE);
            bulbTimeEdit.setVisibility(View.GONE);
            bulbTimeLabel.setVisibility(View.GONE);
            bulbImage.setVisibility(View.GONE);
        } else {
            bulbImage.setVisibility(View.VISIBLE);
            bulbCheck.setVisibility(View.VISIBLE);
            bulbTimeEdit.setVisibility(View.VISIBLE);
            bulbTimeLabel.setVisibility(View.VISIBLE);
            // With the host enabled, the early return keeps the user's bulb choice. When isBulbSelected
            // is true, bulb is forced on and the box is locked.
            if (host.hasBulbShutter()) {
                if (host.isBulbSelected()) {
                    bulbCheck.setEnabled(false);
                    bulbCheck.setChecked(true);
                    // Forced bulb uses the typed time, or 0 if the field is empty.
                    setBulbSettings(true, bulbTimeEdit.length() == 0 ? 0 : Integer.parseInt(bulbTimeEdit.getText().toString()));
                } else {
                    bulbCheck.setEnabled(true);
                }
                bulbTimeEdit.setEnabled(true);
                bulbTimeLabel.setEnabled(true);
                return;
            } else {
                // The shutter has no bulb setting, so the controls are disabled and unchecked. The
                // last line then turns bulb off but keeps the typed time.
                bulbCheck.setEnabled(false);
                bulbTimeEdit.setEnabled(false);
                bulbTimeLabel.setEnabled(false);
                bulbCheck.setChecked(false);
            }
        }
        setBulbSettings(false, bulbTimeEdit.length() == 0 ? 0 : Integer.parseInt(bulbTimeEdit.getText().toString()));
    }

    @Override
    public void onDestroyView() {
        ((ToolbarPresenter.ToolbarHost) requireActivity()).removeSessionListener(this);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_timerbulb_dialog, parent);
        // prefs must be set before the init methods below read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // Properly dismiss everything on cancel
        Button cancelButton = ret.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireDialog().dismiss();
                ((ToolbarPresenter.ToolbarHost) requireActivity()).onFocusDialogClosed();
            }
        });
        // Start the timelapse and bulb mode.
        Button startButton = ret.findViewById(R.id.btnStart);
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Saved so the next opening restores these values. For the fourth argument,
                // several pictures pass skipFirst and a single picture passes useBulb, matching
                // the gap count in updateTotalTime.
                prefs.edit().putInt("interval", interval).putInt("numPics", numPics).putInt("bulbTime", bulbTime)
                                .putBoolean("skipFirst", skipFirst).putBoolean("useBulb", useBulb).apply();
                requireDialog().dismiss();
                ((ToolbarPresenter.ToolbarHost) requireActivity()).onFocusDialogClosed();
                ((ToolbarPresenter.ToolbarHost) requireActivity()).startTimelapse(interval, numPics,
                                numPics > 1 ? skipFirst : useBulb, useBulb, bulbTime);
            }
        });
        // Reset to default button
        ImageButton resetButton = ret.findViewById(R.id.btnReset);
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Index 0 of the count picker is a count of 1.
                minutesPicker.setValue(0);
                secondsPicker.setValue(0);
                picCountPicker.setValue(0);
                skipCheck.setChecked(true);
                // Setting the text fires the TextWatcher, which checks the bulb box. Unchecking
                // must therefore come after it.
                bulbTimeEdit.setText("30");
                bulbCheck.setChecked(false);
                // Fields are set explicitly, since programmatic picker changes are not relied on
                // to reach the listeners.
                setIntervalSettings(0, 1, true);
                setBulbSettings(false, 30);
                // Re-applies camera limits, which may force bulb back on.
                updateBulbVisibility();
            }
        });
        // Must be found before initIntervalControls, whose setIntervalSettings call writes to it.
        totalTimeView = ret.findViewById(R.id.tv_totaltime);
        initIntervalControls(ret);
        initBulbControls(ret);
        ((ToolbarPresenter.ToolbarHost) requireActivity()).addSessionListener(this);
        return ret;
    }

    @Override
    public void handleObjectRemoved(int arg0) {
    }

    /**
     * Public, but it touches skipCheck, so it only works after onCreateView.
     */
    public void setIntervalSettings(int interval, int numPics, boolean skipFirst) {
        this.interval = interval;
        this.numPics = numPics;
        this.skipFirst = skipFirst;
        // Skipping the first picture only applies when more than one is taken.
        skipCheck.setEnabled(numPics > 1);
        updateTotalTime();
    }

    public void showFor(AppCompatActivity activity) {
        // The style has to be set before show creates the dialog.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo);
        show(activity.getSupportFragmentManager(), null);
        // Runs the show transaction now, so requireDialog returns the dialog on the next lines.
        getParentFragmentManager().executePendingTransactions();
        // Copies the activity's system UI flags onto the dialog window.
        requireDialog().getWindow().getDecorView().setSystemUiVisibility(requireActivity().getWindow().getDecorView().getSystemUiVisibility());
        // The window was created not focusable in onCreateDialog. Clearing that here lets the
        // pickers and text field take input.
        requireDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public void setHost(ToolbarPresenter host) {
        this.host = host;
    }

    @Override
    public void onObjectAdded(int arg0) {
    }

    @Override
    public void onObjectRemoved(int arg0) {
    }

    @Override
    public void onNotice(String arg0, String arg1) {

    }

    @Override
    public void onStoreChanged(int arg0) {

    }

    @Override
    public void reset() {
    }

    @Override
    public void selectObject(int arg0) {
    }

    @Override
    public void sendOperation(short opCode) {

    }

    @Override
    public void onPropValueChanged(short prop, int value) {
        // A change of exposure mode or shutter speed can change whether bulb is possible.
        if (prop == host.getExposureModeProp() || prop == host.getShutterSpeedProp()) {
            updateBulbVisibility();
        }

    }

    @Override
    public void onPropListChanged(short prop, ArrayList<Integer> allowed) {
        // The allowed shutter speeds changed, which may add or remove the bulb setting.
        if (prop == host.getShutterSpeedProp()) {
            updateBulbVisibility();
        }
    }

    /**
     * Every bulb change goes through here so the estimate stays current.
     */
    public void setBulbSettings(boolean useBulb, int bulbTime) {
        this.useBulb = useBulb;
        this.bulbTime = bulbTime;
        updateTotalTime();
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    @Override
    public void refresh() {

    }

    /**
     * Sets the maximum number of pictures
     * 
     * @param maxPics maximum number of pictures
     */
    public void setMaxPics(int maxPics) {
        this.maxPics = maxPics > 0 ? maxPics : 1500;
    }

    /**
     * Only affects the estimate the next time updateTotalTime runs.
     */
    public void setShutterMs(int shutterMs) {
        this.shutterMs = shutterMs;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Portrait uses a fixed 400 dp height, and landscape wraps its content.
        final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final int dialogHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics());
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, landscape ? ViewGroup.LayoutParams.WRAP_CONTENT : dialogHeight);
        // Only the buttons or back can close it. Back goes through onCancel.
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.5f;
        lp.alpha = 0.9f;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Cleared again in showFor and refreshLandscapeLayout.
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        dialog.getWindow().setAttributes(lp);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back notifies the host just as the Cancel button does.
        super.onCancel(dialog);
        ((ToolbarPresenter.ToolbarHost) requireActivity()).onFocusDialogClosed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change closes the dialog instead of re-laying it out, and the host is
        // told it closed.
        dismiss();
        ((ToolbarPresenter.ToolbarHost) requireActivity()).onFocusDialogClosed();
        super.onConfigurationChanged(newConfig);
    }

    public void refreshLandscapeLayout() {
        // Does nothing outside landscape.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return;
        }
        // If pending transactions cannot run, the window is left as it is.
        try {
            getParentFragmentManager().executePendingTransactions();
        } catch (Exception e) {
            return;
        }
        // Applies immersive fullscreen flags and makes the window focusable again.
        requireDialog().getWindow().getDecorView()
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        requireDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

    }
}
