/*
 * Shows a dialog where the user picks a picture count and a signed focus step, restores both from
 * the default shared preferences, and on Start saves them and hands them to the host activity's
 * startFocusBracketing. The host activity must implement ToolbarPresenter.ToolbarHost, and every
 * closing path (Cancel, Start, a cancel of the dialog, a configuration change) calls its
 * onFocusDialogClosed. setMaxPicCount has to be called before the view is built for the limit to
 * shape the count list, and showFocusDialog is the entry point that creates and displays the
 * dialog.
 */
package app.flash.speedlite;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.camera.control.ToolbarPresenter;
import app.camera.core.R;

import java.util.ArrayList;
import java.util.List;

public class FocusBracketDialog extends DialogFragment {

    // Picture counts offered first; larger limits continue in steps of 5 from 15.
    private final static int[] PIC_COUNTS = {2, 3, 4, 5, 6, 7, 8, 9, 10};
    // Focus step values, one per entry of the step picker.
    private final static int[] STEP_SIZES = {-0x3, -0x2, -0x1, 0x1, 0x2, 0x3};
    /**
     * Kept in step with stepPicker by its listener and stored under fb_focusStep when Start is
     * pressed.
     */
    private int focusStep;
    // Labels of the picture count picker; the selected one is parsed back into picCount.
    private String[] picCountLabels;
    /**
     * Always parsed from a picker label, so it is one of the offered counts rather than an
     * arbitrary number.
     */
    private int picCount;
    /**
     * The last entry of the count list; replaced only through setMaxPicCount.
     */
    private int maxPicCount = 500;
    private NumberPicker picCountPicker, stepPicker;
    private ToolbarPresenter.ToolbarHost listener;
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_focusstep_dialog, container);
        // Whatever requireActivity() returns must implement ToolbarHost, or this cast throws ClassCastException.
        listener = (ToolbarPresenter.ToolbarHost) requireActivity();
        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing directly does not go through onCancel, so the host is notified here
                // by hand.
                FocusBracketDialog.this.requireDialog().dismiss();
                FocusBracketDialog.this.listener.onFocusDialogClosed();
            }
        });
        v.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving before dismissing means the next opening of the dialog restores these
                // values; apply() writes the preferences asynchronously.
                prefs.edit().putInt("fb_focusStep", focusStep).putInt("fb_numPics", picCount).apply();
                FocusBracketDialog.this.requireDialog().dismiss();
                FocusBracketDialog.this.listener.onFocusDialogClosed();
                // The host learns the dialog is closed before bracketing is started with the
                // chosen values.
                FocusBracketDialog.this.listener.startFocusBracketing(focusStep, picCount);
            }
        });
        v.findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NumberPicker.setValue does not fire the change listener, so picCount and
                // focusStep are set explicitly below; index 3 of STEP_SIZES is 1.
                picCountPicker.setValue(0);
                stepPicker.setValue(3);
                picCount = 2;  // matches the default min position
                focusStep = 1;
            }
        });

        // Build the displayed picture count list: the fixed counts up to
        // maxPicCount and, when maxPicCount exceeds them, 15, 20, ... below
        // maxPicCount followed by maxPicCount itself.
        List<Integer> picCounts = new ArrayList<>();
        for (int i = 0; i < PIC_COUNTS.length; i++) {
            if (maxPicCount >= PIC_COUNTS[i]) {
                picCounts.add(PIC_COUNTS[i]);
            } else {
                break;
            }
        }
        // With maxPicCount 500 the list becomes 2..10, 15, 20, ..., 495, 500; with 12 it is 2..10
        // then 12; with 7 it is 2..7 and this block is skipped.
        if (maxPicCount > PIC_COUNTS[PIC_COUNTS.length - 1]) {
            for (int i = 15; i < maxPicCount; i += 5) {
                picCounts.add(i);
            }
            picCounts.add(maxPicCount);
        }
        picCountLabels = new String[picCounts.size()];
        for (int i = 0; i < picCountLabels.length; i++) {
            picCountLabels[i] = picCounts.get(i).toString();
        }
        picCountPicker = v.findViewById(R.id.np_piccount);
        picCountPicker.setMinValue(0);
        // With maxPicCount 1 the list is empty, so the picker still gets one position, labelled 1,
        // which keeps setValue(0) below valid.
        picCountPicker.setMaxValue(Math.max(picCountLabels.length - 1, 0));
        picCountPicker.setDisplayedValues(picCountLabels.length > 0 ? picCountLabels : new String[]{"1"});
        picCountPicker.setWrapSelectorWheel(true);
        picCountPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker np, int oldVal, int newVal) {
                // Reads the picker's current position, which equals newVal, and maps it back
                // through the labels.
                picCount = Integer.valueOf(picCountLabels[picCountPicker.getValue()]);
            }
        });
        stepPicker = v.findViewById(R.id.np_steps);
        stepPicker.setMinValue(0);
        stepPicker.setMaxValue(STEP_SIZES.length - 1);
        // Labels line up with STEP_SIZES by index: "<<<" is -3 and ">>>" is 3.
        stepPicker.setDisplayedValues(new String[]{"<<<", "<<", "<", ">", ">>", ">>>"});
        // No wrapping, so scrolling past -3 does not jump to 3.
        stepPicker.setWrapSelectorWheel(false);
        stepPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker np, int oldValue, int newValue) {
                focusStep = STEP_SIZES[stepPicker.getValue()];
            }
        });

        // Restore previous selections: select the largest entry that is
        // still not above the saved picture count.
        picCount = Math.min(prefs.getInt("fb_numPics", 2), maxPicCount);
        int pos = 0;
        for (int i = 0; i < picCounts.size(); i++) {
            if (picCount >= picCounts.get(i)) {
                pos = i;
            }
        }
        picCountPicker.setValue(pos);
        // Uses the displayed values rather than picCountLabels so the empty-list case yields 1.
        picCount = Integer.valueOf(picCountPicker.getDisplayedValues()[pos]);
        focusStep = prefs.getInt("fb_focusStep", 1);
        // The default step 1 is found at index 3, selecting the ">" label.
        for (int i = 0; i < STEP_SIZES.length; i++) {
            if (STEP_SIZES[i] == focusStep) {
                pos = i;
            }
        }
        stepPicker.setValue(pos);
        return v;
    }

    public void showFocusDialog(AppCompatActivity aty) {
        // The style must be set before show(), because it is applied when the dialog is created.
        setStyle(0, android.R.style.Theme_Holo);
        show(aty.getSupportFragmentManager(), null);
        // Forces the fragment transaction to run now so the dialog exists for requireDialog()
        // below; otherwise it throws IllegalStateException.
        getParentFragmentManager().executePendingTransactions();
        // Copies the activity's system UI visibility flags onto the dialog window so both share
        // the same bar state.
        this.requireDialog().getWindow().getDecorView().setSystemUiVisibility(this.requireActivity().getWindow().getDecorView().getSystemUiVisibility());
        // Undoes the FLAG_NOT_FOCUSABLE added in onCreateDialog now that the flags are copied,
        // letting the dialog window take input focus.
        this.requireDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public void setMaxPicCount(int maxPicCount) {
        // Zero or negative limits fall back to 500.
        this.maxPicCount = maxPicCount > 0 ? maxPicCount : 500;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean landscape = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // 350 dp converted to pixels for the portrait height, e.g. 700 px at a display density of
        // 2; landscape uses wrap content instead.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, this.getResources().getDisplayMetrics());
        dialog.getWindow().setLayout(width, landscape ? ViewGroup.LayoutParams.WRAP_CONTENT : height);
        // Touches outside cannot close the dialog, so closing goes only through the paths that
        // notify the host.
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.dimAmount = 0.5f;
        params.alpha = 0.9f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        dialog.getWindow().setAttributes(params);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((ToolbarPresenter.ToolbarHost) requireActivity()).onFocusDialogClosed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The dialog is closed instead of being rebuilt for the new configuration, and the host is
        // told before the superclass runs.
        dismiss();
        ((ToolbarPresenter.ToolbarHost) requireActivity()).onFocusDialogClosed();
        super.onConfigurationChanged(newConfig);
    }
}
