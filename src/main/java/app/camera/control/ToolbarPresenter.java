/*
 * Base for device-specific toolbar presenters: subclasses supply property and operation codes
 * through the abstract getters and implement the capture, focus, movie and format actions, while
 * the base builds shared flows on those codes. It keeps only weak references to the activity, the
 * ToolbarHost and the PtpManager, so each use goes through get(). isAutoIso, startLiveView and
 * quickBracket talk to the controller directly, and the last two chain requests inside callbacks.
 * The nested ToolbarAdapter shows one property's values as icon buttons, asks the presenter for
 * icons and labels, and reports each pick back to the host.
 */
package app.camera.control;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import app.camera.core.R;

import com.ralrovik.ptpandroid.DevicePropListener;
import com.ralrovik.ptpandroid.PtpManager;
import com.ralrovik.ptpandroid.SessionListener;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class ToolbarPresenter {

    /**
     * The no-argument Handler binds to the Looper of the thread running the constructor, so
     * construction must happen on a thread that has one, and posted work runs there.
     */
    protected Handler handler;
    /**
     * Weak references leave the activity, host and controller collectable; get() then returns
     * null, so each use re-reads the reference, as isAutoIso and quickBracket do before touching
     * the controller.
     */
    protected WeakReference<Activity> activityRef;
    protected WeakReference<ToolbarHost> hostRef;
    protected WeakReference<PtpManager> controllerRef;

    public ToolbarPresenter(Activity activity, ToolbarHost host, PtpManager ptpManager) {
        handler = new Handler();
        activityRef = new WeakReference<>(activity);
        hostRef = new WeakReference<>(host);
        controllerRef = new WeakReference<>(ptpManager);
    }

    public abstract short getPictureStyleProp();

    public abstract short getExposureModeProp();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract short getShutterSpeedProp();

    /**
     * Contract for the object returned by getSpeedliteSettings; the base returns none.
     */
    public interface ToolbarListener {
        void runWhenReady(Runnable run);
        void setFactor(int factor);
        void setZoom(int zoom);
        void setExposureComp(int comp);
        void setFiring(boolean firing);
        void setSyncMode(SyncMode mode);
        void setFlashMode(TooltipMode mode);
        boolean isFiring();
        SyncMode getSyncMode();
        int getExposureComp();
        int getFactor();
        TooltipMode getFlashMode();
        boolean isFlashReady();

        int getZoom();

        public enum SyncMode {
            Sync1,
            Sync2,
            SyncH,
        }

        public enum TooltipMode {
            M,
            TTL
        }
    }


    /**
     * The base returns null, so callers must test the result before using it; only an override
     * supplies a ToolbarListener.
     */
    public ToolbarListener getSpeedliteSettings() {
        return null;
    }

    public abstract short getWhiteBalanceProp();

    public abstract boolean isAnimated();

    public abstract boolean isDraggable();

    public abstract boolean isTouchFocusSupported();

    /**
     * The base answers false here, as it does for isBusy and isMirrorSupported; only an override
     * changes that.
     */
    public boolean isMirrorUpLocked() {
        return false;
    }

    public abstract short getIsoProp();

    /**
     * True only when the controller reports choice index 0 for getIsoProp(). False when the
     * controller is gone.
     */
    public boolean isAutoIso() {
        if (controllerRef.get() == null) {
            return false;
        }
        return controllerRef.get().getPropChoiceIndex(getIsoProp()) == 0;
    }

    public abstract boolean isBracketingSupported();

    public abstract boolean hasBulbShutter();

    public abstract boolean isBulbSupported();

    public abstract boolean isMovieRecording();

    public abstract boolean canRecordMovie();

    public boolean isBusy() {
        return false;
    }

    public abstract boolean isManualFocusSupported();

    public abstract short getColorTempProp();

    public abstract int getBracketing();

    public boolean isMirrorSupported() {
        return false;
    }

    public abstract short getExposureCompProp();

    public abstract short getFocusModeProp();

    public abstract short getImageFormatProp();

    public abstract short getMeteringProp();

    public abstract short getMarginEnd();

    public abstract short getAutoFocusCancelOp();

    public abstract short getAutoFocusOp();

    public abstract short getDriveModeProp();

    public abstract short getBatteryLevelProp();

    public abstract int getFormatListCount();

    public abstract boolean isLiveViewZoomSupported();

    public void onLiveViewStarted() {

    }

    public abstract void setUpViews();

    /**
     * Runs only with an open session. Each callback status other than 8193 issues the next
     * startLiveView. A status of 8193 ends the chain at any step, so at most three requests are
     * made.
     */
    public void startLiveView() {
        if (controllerRef.get() != null && controllerRef.get().isSessionOpen()) {
            DevicePropListener listener = status -> {
                if (status != 8193) {
                    controllerRef.get().startLiveView(status2 -> {
                        if (status2 != 8193) {
                            // The third request passes a null listener, so its status is never
                            // observed.
                            controllerRef.get().startLiveView(null);
                        }
                    });
                }
            };
            controllerRef.get().startLiveView(listener);
        }
    }

    public abstract void startMovieRecording();

    public abstract void stopMovieRecording();

    public abstract void startTimedExposure(int delay, Runnable runnable);

    public abstract void handleTouchCancel(MotionEvent e);

    public abstract void applyFormats(ToolbarAdapter first, ToolbarAdapter second);

    public abstract void takePicture(Runnable runnable);

    public abstract int setFlag(boolean selected);

    public abstract void driveFocus(int step, DevicePropListener listener);

    /**
     * The base returns its argument unchanged, so callers must not count on getting a separate
     * bitmap.
     */
    public Bitmap decorateBitmap(Bitmap bitmap) {
        return bitmap;
    }

    public void setMirrorUp(boolean up, DevicePropListener listener) {

    }

    public boolean onPropListChanged(short type, ArrayList<Integer> items) {
        return false;
    }

    public boolean isVisible() {
        return false;
    }

    /**
     * Draws the text onto a new transparent 45 x 40 dp bitmap (unit 1 is dip), the same size as
     * the adapter's buttons. The activity must still be alive, since activityRef.get() is
     * dereferenced for every metric and for the drawable's resources.
     */
    Drawable createLabelDrawable(final String text) {
        final int width = (int)TypedValue.applyDimension(1, 45.0f, activityRef.get().getResources().getDisplayMetrics());
        final int height = (int)TypedValue.applyDimension(1, 40.0f, activityRef.get().getResources().getDisplayMetrics());
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint();
        // -1 as an ARGB int is 0xFFFFFFFF, opaque white.
        paint.setColor(-1);
        // Unit 2 is sp, so the text size follows the user's font scale as well as density.
        paint.setTextSize((int)TypedValue.applyDimension(2, 18.0f, activityRef.get().getResources().getDisplayMetrics()));
        // x subtracts half the measured text width from the centre; y is the baseline at 66% of
        // the height. At density 2 the bitmap is 90 x 80 px, so the baseline sits at 52.8 px and a
        // label measuring 40 px starts at x = 25.
        canvas.drawText(text, width / 2.0f - paint.measureText(text) / 2.0f, height * 0.66f, paint);
        return new BitmapDrawable(activityRef.get().getResources(), bitmap);
    }

    /**
     * Same bitmap size as createLabelDrawable, but two smaller 12 sp lines, each centred on its
     * own measured width.
     */
    Drawable createTwoLineDrawable(final String text, final String subText) {
        final int width = (int)TypedValue.applyDimension(1, 45.0f, activityRef.get().getResources().getDisplayMetrics());
        final int height = (int)TypedValue.applyDimension(1, 40.0f, activityRef.get().getResources().getDisplayMetrics());
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint();
        paint.setColor(-1);
        paint.setTextSize((int)TypedValue.applyDimension(2, 12.0f, activityRef.get().getResources().getDisplayMetrics()));
        final float measureText = paint.measureText(text);
        final float floatWidth = width;
        // Baselines at 45% and 80% of the height; for an 80 px bitmap they fall at 36 and 64 px,
        // so both lines fit one above the other.
        canvas.drawText(text, floatWidth / 2.0f - measureText / 2.0f, height * 0.45f, paint);
        canvas.drawText(subText, floatWidth / 2.0f - paint.measureText(subText) / 2.0f, height * 0.8f, paint);
        return new BitmapDrawable(activityRef.get().getResources(), bitmap);
    }

    public abstract String getItemLabel(final short prop, final int value);

    public abstract ToolbarAdapter createFirstFormatAdapter();

    public abstract void setFocusPoint(final int x, final int y);

    public abstract void handleTouchUp(final MotionEvent event);

    public abstract void moveButton(final ToolbarAdapter from, final ToolbarAdapter to);

    /**
     * Forwards to the host's showText; hostRef must still hold the host when this is called.
     */
    public void showMessage(final String s) {
        hostRef.get().showText(s);
    }

    public void showTitledMessage(final String s, final String s2) {
        hostRef.get().showTitled(s, s2);
    }

    public abstract Drawable getBatteryIcon(final int level);

    public abstract void setExposureSim(final boolean on);

    public abstract void endTimedExposure();

    public abstract ToolbarAdapter createSecondFormatAdapter();

    public abstract void setBracketing(final int current, final int next);

    public abstract void handleHoldEnd(final MotionEvent event);

    public abstract Drawable getIcon(final short prop, final int value);

    public abstract boolean isManualFocusMode(final int mode);

    public abstract boolean hasFormatChoices(final ToolbarAdapter adapter, final ToolbarAdapter adapter2);

    public abstract boolean isLiveViewOff(final short prop, final int value);

    public abstract void handleHoldStart();

    public abstract boolean updateFormatIcon();

    public abstract int getShutterMillis();

    public abstract void handleTouchDown(final MotionEvent event);

    public abstract void selectCurrentFormats(final ToolbarAdapter first, final ToolbarAdapter second);

    /**
     * n is how many list steps to move each way from the current shutter value. With list [10, 20,
     * 30, 40, 50], current value 30 and n = 1, index 2 gives bounds 1 and 3, so pictures are taken
     * at 20, then 40, then back at 30.
     */
    public void quickBracket(final int n) {
        if (controllerRef.get() == null) {
            return;
        }
        final int propChoiceIndex = controllerRef.get().getPropChoiceIndex(getShutterSpeedProp());
        final ArrayList<Integer> propList = controllerRef.get().getPropList(getShutterSpeedProp());
        // indexOf boxes the int and compares by value. A current value absent from the list gives
        // -1, so the window becomes 0 to n - 1.
        final int index = propList.indexOf(propChoiceIndex);
        int lowIndex = index - n;
        int highIndex = n + index;
        // Clamping keeps both ends inside the list, so near an edge the window is lopsided: index
        // 0 of 5 with n = 2 gives bounds 0 and 2. The list must not be empty, or the first get
        // throws IndexOutOfBoundsException.
        if (lowIndex < 0) {
            lowIndex = 0;
        }
        if (highIndex >= propList.size()) {
            highIndex = propList.size() - 1;
        }
        final int intValue = propList.get(lowIndex);
        final int intValue2 = propList.get(highIndex);
        // step to the lower value, then the upper one, then back to the original
        controllerRef.get().setPropChoiceCallback(getShutterSpeedProp(), intValue, status -> {
            // Each next step runs only after the previous one reports 8193, and it goes through
            // takePicture rather than running inside the callback.
            if (status == 8193) {
                takePicture(() -> controllerRef.get().setPropChoiceCallback(getShutterSpeedProp(), intValue2, status1 -> {
                    if (status1 == 8193) {
                        // The restore uses propChoiceIndex, the value read before any change, so
                        // the shutter ends where it started.
                        takePicture(() -> controllerRef.get().setPropChoiceCallback(getShutterSpeedProp(), propChoiceIndex, status2 -> {
                            if (status2 == 8193) {
                                // A null runnable means nothing follows the last picture.
                                takePicture(null);
                            }
                        }));
                    }
                }));
            }
        });
    }

    public abstract boolean isBulbSelected();

    public abstract boolean isApertureMode(final int mode);

    public abstract boolean isLiveViewOn(final short prop, final int value);

    public abstract short getBracketingProp();

    public abstract boolean isManualMode(final int mode);

    public boolean onPropValueChanged(short prop, int value) {
        return false;
    }

    public abstract ArrayList<Integer> getBracketingValues();

    public abstract boolean isShutterMode(final int mode);

    public abstract short getApertureProp();

    public abstract short getShotsLeftProp();

    public abstract void setLiveViewZoom(final int zoom);

    public abstract boolean isColorTempWhiteBalance(final int whiteBalance);

    public int getDelayMillis() {
        return 3500;
    }

    public short getExposureSimProp() {
        return -1;
    }

    public abstract ArrayList<Integer> getExposureCompValues();

    public abstract boolean isExposureSimOn();

    /**
     * RecyclerView adapter with one 45 x 40 dp icon button per value in items, for the property
     * code held in mode. The chosen value is kept as selectedId and shown by disabling its button;
     * each click re-enables the previously chosen button through selectedButton.
     */
    public static class ToolbarAdapter extends RecyclerView.Adapter<ToolbarAdapter.ButtonHolder>
    {
        private PtpManager controller;
        private Activity activity;
        private ToolbarHost host;
        private short mode;
        private ArrayList<Integer> items;
        private ImageButton selectedButton;
        /**
         * Starts at 0, so until selectId or a click sets it, a value of 0 in the list is shown as
         * chosen.
         */
        private int selectedId;
        private ToolbarPresenter presenter;

        ToolbarAdapter(final Activity activity, final ToolbarPresenter presenter, final ToolbarHost host, final PtpManager controller, final short mode, final ArrayList<Integer> items, final boolean withNoneEntry) {
            this.activity = activity;
            this.presenter = presenter;
            this.host = host;
            this.controller = controller;
            this.mode = mode;
            this.items = items;
            // The -1 entry is inserted into the caller's own list object, so the caller sees it
            // too; reloadItems later replaces the list without it.
            if (withNoneEntry) {
                items.add(0, -1);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so RecyclerView binds nothing.
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public void onBindViewHolder(final ButtonHolder buttonHolder, final int n) {
            final Integer item = items.get(n);
            // A null entry returns early, so the holder keeps whatever icon and listeners it was
            // last bound with.
            if (item == null) {
                return;
            }
            // Integer == int unboxes, so this compares values; the matching button is disabled to
            // mark it chosen and remembered so a later click can re-enable it.
            if (item == selectedId) {
                buttonHolder.button.setEnabled(false);
                selectedButton = buttonHolder.button;
            }
            else {
                buttonHolder.button.setEnabled(true);
            }
            // Icon, background and both listeners are set on every bind because holders are reused
            // for other positions.
            buttonHolder.button.setImageDrawable(presenter.getIcon(mode, item));
            buttonHolder.button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_background));
            buttonHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The click updates the stored button and id directly, without
                    // notifyDataSetChanged, then tells the host a value was picked.
                    final ImageButton selectedButton = (ImageButton)view;
                    selectedButton.setEnabled(false);
                    if (ToolbarAdapter.this.selectedButton != null) {
                        ToolbarAdapter.this.selectedButton.setEnabled(true);
                    }
                    ToolbarAdapter.this.selectedButton = selectedButton;
                    ToolbarAdapter.this.selectedId = item;
                    host.onFormatPicked();
                }
            });
            // A long press shows the presenter's label for this value in a tooltip under the
            // button; returning true consumes the press so no click follows it.
            buttonHolder.button.setOnLongClickListener(view -> {
                final String itemLabel = presenter.getItemLabel(mode, item);
                final Activity context = activity;
                final Tooltip.Builder builder = new Tooltip.Builder();
                builder.anchor(buttonHolder.button, Tooltip.Gravity.BOTTOM);
                final Tooltip.ClosePolicy policy = new Tooltip.ClosePolicy();
                policy.insidePolicy(true, false);
                policy.outsidePolicy(true, false);
                // The tooltip closes by touch according to the policy, or after 4000 ms.
                builder.closePolicy(policy, 4000L);
                builder.activateDelay(0L);
                builder.showDelay(0L);
                builder.text(itemLabel);
                builder.maxWidth(600);
                builder.withArrow(true);
                builder.withOverlay(false);
                builder.withStyleId(R.style.ToolTipLayoutCustomStyle);
                builder.build();
                Tooltip.make(context, builder).show();
                return true;
            });
        }

        @Override
        public ButtonHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
            final ImageButton imageButton = new ImageButton(viewGroup.getContext());
            // 45 x 40 dp, matching the drawables made by createLabelDrawable, with a 3 dp margin
            // on each side.
            final RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams((int)TypedValue.applyDimension(1, 45.0f, activity.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(1, 40.0f, activity.getResources().getDisplayMetrics()));
            final int margin = (int)TypedValue.applyDimension(1, 3.0f, activity.getResources().getDisplayMetrics());
            layoutParams.setMargins(margin, margin, margin, margin);
            imageButton.setLayoutParams(layoutParams);
            return new ButtonHolder(imageButton);
        }

        /**
         * Rebinding every item lets onBindViewHolder disable the button whose value equals the new
         * id.
         */
        void selectId(final int selectedId) {
            this.selectedId = selectedId;
            notifyDataSetChanged();
        }

        int getSelectedIdValue() {
            return selectedId;
        }

        /**
         * Replaces items with the controller's list for mode; a -1 entry added by the constructor
         * is not added again.
         */
        public void reloadItems() {
            items = controller.getPropList(mode);
            notifyDataSetChanged();
        }

        class ButtonHolder extends RecyclerView.ViewHolder
        {
            ImageButton button;

            ButtonHolder(final ImageButton button) {
                super(button);
                this.button = button;
            }
        }
    }

    /**
     * Callbacks the presenter and its adapter use to reach the hosting screen: the adapter calls
     * onFormatPicked, and showMessage and showTitledMessage call showText and showTitled.
     */
    public interface ToolbarHost {
        void startFocusBracketing(int step, int count);

        void startTimelapse(int interval, int numPics, boolean skipFirst, boolean useBulb, int bulbTime);

        void addSessionListener(SessionListener listener);

        void showText(String text);

        void setLocalPropValue(short prop, int value);

        void removeSessionListener(SessionListener listener);

        void showTitled(String title, String text);

        void setSelectedIso(int value);

        void setWheelPosition(int value);

        void onLiveViewSetUp();

        void onFormatsChanged();

        void onImageSizesChanged();

        void onBracketingChanged();

        void onFormatPicked();

        boolean isOpen();

        int getSelectedIso();

        void onFocusDialogClosed();

        void onExposureStarted();

        void onExposureEnded();

        int getWheelPosition();

        boolean isLiveViewOn();
    }
}
