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
 * Shooting toolbar. Bulb exposures switch getCurrentMode()'s choice to "BULB", and canAddItem ends
 * them when property 0x0012 reports "IDLE".
 */
public class ShootingControl extends ToolbarPresenter {

    private ImageButton formatIcon;
    protected Button movieButton;
    protected ImageButton captureButton;
    protected boolean busy;
    protected Runnable pendingAction;
    protected int savedModeValue;
    private boolean exposureActive;
    private boolean movieRecording;
    private boolean movieStatePending;
    private int lastDriveMode = -1;

    /**
     * Sends the stop only. busy, the button states and the saved choice are reset later in
     * canAddItem, when the "IDLE" state arrives.
     */
    private Runnable stopBulbRunnable = new Runnable() {
        @Override
        public void run() {
            hostRef.get().resume();
            controllerRef.get().sendOperation((short) 0x0010, null, true);
        }
    };

    @Override
    public short getBottomOffset() {
        return 0;
    }

    @Override
    public short getTopOffset() {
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
    public void bindListener(int index, DevicePropListener listener) {
    }

    public ShootingControl(Activity activity, ToolbarHost toolbar, PtpManager controller) {
        super(activity, toolbar, controller);
        // Called here to reset the flags and look up the views, so the activity's layout must
        // already hold these ids.
        onDetach();
    }

    @Override
    public void scheduleAction(int delaySeconds, Runnable onComplete) {
        savedModeValue = controllerRef.get().getPropChoiceIndex(getCurrentMode());
        // Without a "BULB" option the method returns before anything is saved-dependent or sent.
        // savedModeValue is still overwritten.
        int bulbIndex = controllerRef.get().getPropOptions(getCurrentMode()).indexOf("BULB");
        if (bulbIndex == -1) {
            return;
        }
        controllerRef.get().setPropChoiceCallback(getCurrentMode(), bulbIndex, null);
        // State changes happen only if this call reports 8193 or 0. Any other status leaves the
        // choice on BULB with no timer.
        controllerRef.get().sendOperation((short) 0x000F, status -> {
            if (status != 8193 && status != 0) {
                return;
            }
            exposureActive = true;
            pendingAction = onComplete;
            busy = true;
            captureButton.setEnabled(false);
            movieButton.setEnabled(false);
            hostRef.get().show();
            // No margin is added: 30 s becomes 30000 ms.
            handler.postDelayed(stopBulbRunnable, delaySeconds * 1000);
        }, true);
    }

    @Override
    public int setFlag(boolean flag) {
        return 1;
    }

    @Override
    public void swapButtons(ToolbarAdapter left, ToolbarAdapter right) {
    }

    @Override
    public void onDetach() {
        exposureActive = false;
        movieRecording = false;
        movieStatePending = false;
        formatIcon = (ImageButton) activityRef.get().findViewById(R.id.iv_format1);
        movieButton = (Button) activityRef.get().findViewById(R.id.btn_movie_rec);
        captureButton = (ImageButton) activityRef.get().findViewById(R.id.btn_capture);
        // Zoom buttons show only while 0x0014's choice index is non-zero. canAddItem keeps them in
        // step with later changes.
        boolean hasZoom = controllerRef.get().getPropChoiceIndex((short) 0x0014) != 0;
        Button zoomTele = (Button) activityRef.get().findViewById(R.id.btn_zoom_t);
        zoomTele.setVisibility(hasZoom ? View.VISIBLE : View.INVISIBLE);
        zoomTele.setOnClickListener(null);
        // Press and release send separate commands. Returning false leaves the event to the
        // button's own handling as well.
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
    public boolean isFirstItem() {
        if (controllerRef.get() == null) {
            return false;
        }
        // getCurrentIndex() returns 5, so this reads property 5's string.
        return "AUTO".equals(controllerRef.get().getPropString(getCurrentIndex()));
    }

    @Override
    public void refresh() {
        // Acts only during an exposure started by scheduleAction. pendingAction is cleared so the
        // caller's callback does not run on a forced stop.
        if (!busy) {
            return;
        }
        handler.removeCallbacks(stopBulbRunnable);
        pendingAction = null;
        stopBulbRunnable.run();
        hostRef.get().resume();
    }

    @Override
    public boolean isShowing() {
        return false;
    }

    @Override
    public boolean isEnabledState() {
        ArrayList<String> options = controllerRef.get().getPropOptions(getCurrentMode());
        if (options == null) {
            return false;
        }
        return options.contains("BULB");
    }

    @Override
    public boolean isSelectable() {
        return isEnabledState();
    }

    @Override
    public boolean isLoading() {
        return movieRecording;
    }

    @Override
    public boolean isClickable() {
        ArrayList<String> options = controllerRef.get().getPropOptions((short) 0x0013);
        if (options == null) {
            return false;
        }
        return options.contains("movie");
    }

    @Override
    public void handleTouchDown(MotionEvent event) {
        controllerRef.get().sendOperation((short) 0x0006, null, false);
    }

    @Override
    public void navigateBy(int delta) {
        if (hostRef.get().isOpen()) {
            super.navigateBy(delta);
            return;
        }
        if (controllerRef.get() == null) {
            return;
        }
        // Used only while the toolbar is closed. lower and upper start as positions in the list
        // and are clamped to its ends. With 5 entries, index 3 and delta 2, they become positions
        // 1 and 4.
        int current = controllerRef.get().getPropChoiceIndex(getIconSize());
        ArrayList<Integer> list = controllerRef.get().getPropList(getIconSize());
        int index = list.indexOf(current);
        int lower = index - delta;
        int upper = index + delta;
        if (lower < 0) {
            lower = 0;
        }
        if (upper >= list.size()) {
            upper = list.size() - 1;
        }
        final int finalLower = list.get(lower);
        final int finalUpper = list.get(upper);
        final int finalCurrent = current;
        // Steps to the lower value, then the upper value, then back to the current one
        controllerRef.get().setPropChoiceCallback(getIconSize(), finalLower, status -> {
            if (status != 8193) {
                return;
            }
            postAction(() -> controllerRef.get().setPropChoiceCallback(getIconSize(), finalUpper, status1 -> {
                if (status1 != 8193) {
                    return;
                }
                postAction(() -> controllerRef.get().setPropChoiceCallback(getIconSize(), finalCurrent, status2 -> {
                    if (status2 != 8193) {
                        return;
                    }
                    postAction(null);
                }));
            }));
        });
    }

    @Override
    public boolean isBusy() {
        return exposureActive;
    }

    @Override
    public boolean isFocusable() {
        return false;
    }

    @Override
    public boolean isDraggable() {
        return true;
    }

    @Override
    public boolean isDismissible() {
        return true;
    }

    @Override
    public void onResume() {
        // Marks the next 0x0012 update in canAddItem as a movie-state report.
        movieStatePending = true;
        controllerRef.get().sendOperation((short) 0x0011, null, true);
    }

    @Override
    public void onPause() {
        movieStatePending = true;
        controllerRef.get().sendOperation((short) 0x0012, null, true);
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public short getCurrentMode() {
        return 0x0003;
    }

    @Override
    public short getMaxItems() {
        return 9;
    }

    @Override
    public boolean isReady() {
        // Returns true only when 0x000F changed since the last call. lastDriveMode starts at -1,
        // so the first real value always updates the icon.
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
        if (propId == 0x0007) {
            // Divisor is 2 when 0x0008's index is 2, else 3. With 3, indices 0 to 6 read "0", ".",
            // ".", "1", ".", ".", "2".
            int divisor = controllerRef.get().getPropChoiceIndex((short) 0x0008) == 2 ? 2 : 3;
            return index % divisor == 0 ? (index / divisor) + "" : ".";
        }
        if (propId == 0x000A) {
            return index + "";
        }
        ArrayList<String> options = controllerRef.get().getPropOptions(propId);
        if (options == null) {
            return "";
        }
        // A null list or an out-of-range index gives an empty label.
        if (index >= 0 && index < options.size()) {
            return options.get(index);
        } else {
            return "";
        }
    }

    @Override
    public void handleTouchUp(MotionEvent event) {
        controllerRef.get().sendOperation((short) 0x0007, null, false);
    }

    @Override
    public void reset() {
        controllerRef.get().sendOperation((short) 0x0007, null, false);
        // In BULB the flag is set before 0x000F is sent. handleTouchCancel clears it.
        if (isEmpty()) {
            exposureActive = true;
            controllerRef.get().sendOperation((short) 0x000F, null, true);
        } else {
            controllerRef.get().sendOperation((short) 0x0003, null, true);
        }
    }

    @Override
    public void postAction(Runnable callback) {
        // callback runs only on status 8193. A null callback just performs the reset.
        controllerRef.get().capture(status -> {
            if (status == 8193 && callback != null) {
                callback.run();
            }
        });
    }

    @Override
    public void handleTouchCancel(MotionEvent event) {
        if (isEmpty()) {
            // exposureActive clears in the callback whatever the status.
            controllerRef.get().sendOperation((short) 0x0010, status -> exposureActive = false, true);
        } else {
            controllerRef.get().sendOperation((short) 0x0004, null, true);
        }
    }

    @Override
    public short getMinItems() {
        return 12;
    }

    @Override
    public boolean isSelectableAt(short propId, int index) {
        return propId == 0x0001 && index == 1;
    }

    @Override
    public ArrayList<Integer> getVisibleItems() {
        return null;
    }

    @Override
    public int getRowCount() {
        return 0;
    }

    @Override
    public Drawable getIconForId(int level) {
        // Levels up to 10 show icon 0, 11 to 25 icon 1, 26 to 50 icon 2, 51 to 75 icon 3, and
        // above that icon 4.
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
        if (propId == 0x0004) {
            ArrayList<String> options = controllerRef.get().getPropOptions((short) 0x0004);
            if (options == null || value < 0 || value >= options.size()) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
            }
            String option = options.get(value);
            // Any unlisted mode name falls back to ic_mode_p.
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
        if (propId == 0x0009) {
            ArrayList<String> options = controllerRef.get().getPropOptions((short) 0x0009);
            if (options == null || value < 0 || value >= options.size()) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
            }
            String option = options.get(value);
            // Unmatched names fall through to ic_unknown at the end.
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
            ArrayList<String> currentOptions = controllerRef.get().getPropOptions((short) 0x0010);
            if (currentOptions == null || value < 0 || value >= currentOptions.size()) {
                return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
            }
            String current = currentOptions.get(value);
            if (current != null) {
                // Uses the same index in 0x0011's options, so both lists must stay aligned.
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
    public void handleTouch(MotionEvent event) {
        controllerRef.get().sendOperation((short) 0x0007, null, false);
    }

    @Override
    public boolean canAddItem(short propId, int index) {
        // Always returns false for 0x0012 and never reaches super.
        if (propId == 0x0012) {
            if (busy) {
                ArrayList<String> options = controllerRef.get().getPropOptions(propId);
                if (index < 0 || index >= options.size()) {
                    return false;
                }
                // "IDLE" during an exposure ends it. The saved choice is restored and
                // pendingAction runs.
                if ("IDLE".equals(options.get(index))) {
                    busy = false;
                    exposureActive = false;
                    captureButton.setEnabled(true);
                    movieButton.setEnabled(true);
                    controllerRef.get().setPropChoiceCallback(getCurrentMode(), savedModeValue, null);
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
                // Flags change only on a transition into or out of "MovieRecording". Other reports
                // leave movieStatePending set.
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
        return super.canAddItem(propId, index);
    }

    // Shutter label is either "1/N" or seconds followed by a double quote
    @Override
    public int getItemCount() {
        String label = getItemLabel((short) 0x0003, controllerRef.get().getPropChoiceIndex((short) 0x0003));
        ObjectChecks.requireValid(label);
        int idx = label.indexOf('/');
        if (idx > 0) {
            return (int) (1000 / Double.parseDouble(label.substring(idx + 1).replace(",", ".")));
        }
        idx = label.indexOf('"');
        if (idx > 0) {
            return (int) (Double.parseDouble(label.substring(0, idx).replace(",", ".")) * 1000);
        }
        return 0;
    }

    @Override
    public ToolbarAdapter createAdapter() {
        // Drive adapter on 0x000F. getAdapter builds the same kind on 0x0010.
        return new ToolbarAdapter(activityRef.get(), this, hostRef.get(), controllerRef.get(), (short) 0x000F, controllerRef.get().getPropList((short) 0x000F), false);
    }

    @Override
    public void updateRange(int index, int step) {
        controllerRef.get().sendTwoParamOperation((short) 0x0008, index, step, null, false);
    }

    @Override
    public short getOffsetX() {
        return 0;
    }

    @Override
    public short getOffsetY() {
        return 15;
    }

    @Override
    public short getCurrentIndex() {
        return 5;
    }

    @Override
    public short getPadding() {
        return 11;
    }

    @Override
    public short getSpacing() {
        return 20;
    }

    @Override
    public void moveButton(ToolbarAdapter a, ToolbarAdapter b) {
    }

    @Override
    public int getTotalCount() {
        return 0;
    }

    @Override
    public void notifySwap(ToolbarAdapter a, ToolbarAdapter b) {
    }

    @Override
    public int getDelayMillis() {
        return 1000;
    }

    @Override
    public short getColumnCount() {
        return 10;
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public short getMarginStart() {
        return 14;
    }

    @Override
    public boolean canSwap(ToolbarAdapter left, ToolbarAdapter right) {
        // True when both are given and either has items.
        if (left != null && right != null && left.getItemCount() > 0) {
            return true;
        } else return left != null && right != null && right.getItemCount() > 0;
    }

    @Override
    public boolean isItemEnabled(int value) {
        return true;
    }

    @Override
    public short getMarginEnd() {
        return 19;
    }

    @Override
    public short getStartOffset() {
        return 19;
    }

    @Override
    public short getEndOffset() {
        return 13;
    }

    @Override
    public boolean isButtonEnabled(short propId, int value) {
        return propId == 0x0001 && value == 0;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    @Override
    public short getIconSize() {
        return 7;
    }

    @Override
    public boolean isAnimated() {
        return false;
    }

    @Override
    public short getSelectedId() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        ArrayList<String> options = controllerRef.get().getPropOptions(getCurrentMode());
        if (options == null) {
            return false;
        }
        int index = controllerRef.get().getPropChoiceIndex(getCurrentMode());
        if (index >= 0 && index < options.size()) {
            return "BULB".equals(options.get(index));
        } else {
            return false;
        }
    }

    @Override
    public boolean requestItem(int index) {
        // True only for the "Color Temperature" entry of 0x0009.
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
    public void setRange(int from, int to) {
    }

    @Override
    public boolean isSelected(int index) {
        // isSelected, containsItem and removeItem each match one 0x0004 name: "Manual", "Aperture"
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
    public void setSelectedId(int id) {
    }

    @Override
    public boolean containsItem(int index) {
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
    public ToolbarAdapter getAdapter() {
        return new ToolbarAdapter(activityRef.get(), this, hostRef.get(), controllerRef.get(), (short) 0x0010, controllerRef.get().getPropList((short) 0x0010), false);
    }

    @Override
    public ArrayList<Integer> getItems() {
        return null;
    }

    @Override
    public boolean removeItem(int index) {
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
    public short getMaxCount() {
        return 6;
    }
}
