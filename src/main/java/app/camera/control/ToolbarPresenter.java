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

import it.sephiroth.android.library.tooltip.e_2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds the activity, host and PtpManager only through WeakReferences, so each get() may return
 * null once they are released. The drawable helpers and the show methods need the activity or host
 * to still exist.
 */
public abstract class ToolbarPresenter {

    protected Handler handler;
    protected WeakReference<Activity> activityRef;
    protected WeakReference<ToolbarHost> hostRef;
    protected WeakReference<PtpManager> controllerRef;

    public ToolbarPresenter(Activity activity, ToolbarHost host, PtpManager ptpManager) {
        // The no-argument Handler binds to the constructing thread's Looper, so construct this on
        // a thread that has one.
        handler = new Handler();
        activityRef = new WeakReference<>(activity);
        hostRef = new WeakReference<>(host);
        controllerRef = new WeakReference<>(ptpManager);
    }

    public abstract short getBottomOffset();

    public abstract short getTopOffset();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract short getCurrentMode();

    public interface ToolbarListener {
        void runWhenReady(Runnable run);
        void setDelay(int delay);
        void setCount(int count);
        void setIndex(int index);
        void setAnimated(boolean animated);
        void setAdapter(SyncMode mode);
        void setHost(TooltipMode mode);
        boolean isShowingTooltip();
        SyncMode getAdapterRef();
        int getSelectedCount();
        int getItemIndex();
        TooltipMode getMode();
        boolean hasPreview();

        int getTimeout();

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
     * The default is null, so callers must handle a presenter without a listener.
     */
    public ToolbarListener getListener() {
        return null;
    }

    public abstract short getMaxItems();

    public abstract boolean isAnimated();

    public abstract boolean isDraggable();

    public abstract boolean isDismissible();

    public boolean supportsPreview() {
        return false;
    }

    public abstract short getCurrentIndex();

    /**
     * True only when the controller reports choice index 0 for getCurrentIndex(). False when the
     * controller is gone.
     */
    public boolean isFirstItem() {
        if (controllerRef.get() == null) {
            return false;
        }
        return controllerRef.get().getPropChoiceIndex(getCurrentIndex()) == 0;
    }

    public abstract boolean isShowing();

    public abstract boolean isEnabledState();

    public abstract boolean isSelectable();

    public abstract boolean isLoading();

    public abstract boolean isClickable();

    public boolean isBusy() {
        return false;
    }

    public abstract boolean isFocusable();

    public abstract short getColumnCount();

    public abstract int getRowCount();

    public boolean hasFooter() {
        return false;
    }

    public abstract short getIconSize();

    public abstract short getOffsetX();

    public abstract short getOffsetY();

    public abstract short getMarginStart();

    public abstract short getMarginEnd();

    public abstract short getSpacing();

    public abstract short getStartOffset();

    public abstract short getEndOffset();

    public abstract short getPadding();

    public abstract int getTotalCount();

    public abstract boolean isHidden();

    public void onAttach() {

    }

    public abstract void onDetach();

    /**
     * Runs only with an open session. Each callback status other than 8193 issues the next
     * startLiveView. A status of 8193 ends the chain at any step, so at most three requests are
     * made.
     */
    public void attachListener() {
        if (controllerRef.get() != null && controllerRef.get().isSessionOpen()) {
            DevicePropListener listener = status -> {
                if (status != 8193) {
                    controllerRef.get().startLiveView(status2 -> {
                        if (status2 != 8193) {
                            controllerRef.get().startLiveView(null);
                        }
                    });
                }
            };
            controllerRef.get().startLiveView(listener);
        }
    }

    public abstract void onResume();

    public abstract void onPause();

    public abstract void scheduleAction(int delay, Runnable runnable);

    public abstract void handleTouch(MotionEvent e);

    public abstract void swapButtons(ToolbarAdapter fromButton, ToolbarAdapter toButton);

    public abstract void postAction(Runnable runnable);

    public abstract int setFlag(boolean selected);

    public abstract void bindListener(int buttonId, DevicePropListener listener);

    public Bitmap decorateBitmap(Bitmap bitmap) {
        return bitmap;
    }

    public void setCallback(boolean isVisible, DevicePropListener listener) {

    }

    public boolean isAllowed(short type, ArrayList<Integer> items) {
        return false;
    }

    public boolean isVisible() {
        return false;
    }

    /**
     * Units 1 and 2 are dp and sp. Text is 18 sp white (-1 is 0xFFFFFFFF), centred horizontally
     * with its baseline at 66% of the height. At density 1.5, 45 dp is 67.5 and is truncated to 67
     * px.
     */
    Drawable createLabelDrawable(final String text) {
        final int width = (int)TypedValue.applyDimension(1, 45.0f, activityRef.get().getResources().getDisplayMetrics());
        final int height = (int)TypedValue.applyDimension(1, 40.0f, activityRef.get().getResources().getDisplayMetrics());
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint();
        paint.setColor(-1);
        paint.setTextSize((int)TypedValue.applyDimension(2, 18.0f, activityRef.get().getResources().getDisplayMetrics()));
        canvas.drawText(text, width / 2.0f - paint.measureText(text) / 2.0f, height * 0.66f, paint);
        return new BitmapDrawable(activityRef.get().getResources(), bitmap);
    }

    /**
     * Same 45x40 dp canvas with both lines at 12 sp. At density 2 the height is 80 px, so the
     * baselines sit at 36 and 64.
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
        canvas.drawText(text, floatWidth / 2.0f - measureText / 2.0f, height * 0.45f, paint);
        canvas.drawText(subText, floatWidth / 2.0f - paint.measureText(subText) / 2.0f, height * 0.8f, paint);
        return new BitmapDrawable(activityRef.get().getResources(), bitmap);
    }

    public abstract String getItemLabel(final short prop, final int value);

    public abstract ToolbarAdapter createAdapter();

    public abstract void updateRange(final int start, final int end);

    public abstract void handleTouchUp(final MotionEvent event);

    public abstract void moveButton(final ToolbarAdapter from, final ToolbarAdapter to);

    public void showMessage(final String s) {
        hostRef.get().showText(s);
    }

    public void showTitledMessage(final String s, final String s2) {
        hostRef.get().showTitled(s, s2);
    }

    public abstract Drawable getIconForId(final int id);

    public abstract void setVisible(final boolean visible);

    public abstract void refresh();

    public abstract ToolbarAdapter getAdapter();

    public abstract void setRange(final int start, final int end);

    public abstract void handleTouchCancel(final MotionEvent event);

    public abstract Drawable getIcon(final short prop, final int value);

    public abstract boolean isItemEnabled(final int id);

    public abstract boolean canSwap(final ToolbarAdapter adapter, final ToolbarAdapter adapter2);

    public abstract boolean isButtonEnabled(final short prop, final int value);

    public abstract void reset();

    public abstract boolean isReady();

    public abstract int getItemCount();

    public abstract void handleTouchDown(final MotionEvent event);

    public abstract void notifySwap(final ToolbarAdapter from, final ToolbarAdapter to);

    /**
     * Sets the list entries n places below and above the current value, each clamped to the list
     * ends, then restores the current value. The list must be non-empty. getPropChoiceIndex's
     * result is searched by value. For list [100,200,400,800] with current 200 and n=2, the low
     * index -1 clamps to 0 (100), the high index is 3 (800), and 200 is restored last. If the
     * value is not in the list, indexOf gives -1, so the low entry is the first item and the high
     * entry is at index n-1.
     */
    public void navigateBy(final int n) {
        if (controllerRef.get() == null) {
            return;
        }
        final int propChoiceIndex = controllerRef.get().getPropChoiceIndex(getCurrentMode());
        final ArrayList<Integer> propList = controllerRef.get().getPropList(getCurrentMode());
        final int index = propList.indexOf(propChoiceIndex);
        int lowIndex = index - n;
        int highIndex = n + index;
        if (lowIndex < 0) {
            lowIndex = 0;
        }
        if (highIndex >= propList.size()) {
            highIndex = propList.size() - 1;
        }
        final int intValue = propList.get(lowIndex);
        final int intValue2 = propList.get(highIndex);
        // step to the lower value, then the upper one, then back to the original
        controllerRef.get().setPropChoiceCallback(getCurrentMode(), intValue, status -> {
            // Each next step runs only after the previous one reports 8193, and it goes through
            // postAction rather than running inside the callback.
            if (status == 8193) {
                postAction(() -> controllerRef.get().setPropChoiceCallback(getCurrentMode(), intValue2, status1 -> {
                    if (status1 == 8193) {
                        postAction(() -> controllerRef.get().setPropChoiceCallback(getCurrentMode(), propChoiceIndex, status2 -> {
                            if (status2 == 8193) {
                                postAction(null);
                            }
                        }));
                    }
                }));
            }
        });
    }

    public abstract boolean isEmpty();

    public abstract boolean containsItem(final int id);

    public abstract boolean isSelectableAt(final short prop, final int value);

    public abstract short getSelectedId();

    public abstract boolean isSelected(final int id);

    public boolean canAddItem(short prop, int value) {
        return false;
    }

    public abstract ArrayList<Integer> getItems();

    public abstract boolean removeItem(final int id);

    public abstract short getMaxCount();

    public abstract short getMinItems();

    public abstract void setSelectedId(final int id);

    public abstract boolean requestItem(final int id);

    public int getDelayMillis() {
        return 3500;
    }

    public short getDefaultId() {
        return -1;
    }

    public abstract ArrayList<Integer> getVisibleItems();

    public abstract boolean isLocked();

    /**
     * One button per value of the property mode. The button of selectedId is shown disabled.
     */
    public static class ToolbarAdapter extends RecyclerView.Adapter<ToolbarAdapter.ButtonHolder>
    {
        private PtpManager controller;
        private Activity activity;
        private ToolbarHost host;
        private short mode;
        private ArrayList<Integer> items;
        private ImageButton selectedButton;
        private int selectedId;
        private ToolbarPresenter presenter;

        ToolbarAdapter(final Activity activity, final ToolbarPresenter presenter, final ToolbarHost host, final PtpManager controller, final short mode, final ArrayList<Integer> items, final boolean b) {
            this.activity = activity;
            this.presenter = presenter;
            this.host = host;
            this.controller = controller;
            this.mode = mode;
            this.items = items;
            // The -1 entry is inserted into the caller's list itself, not into a copy.
            if (b) {
                items.add(0, -1);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public void onBindViewHolder(final ButtonHolder buttonHolder, final int n) {
            final Integer item = items.get(n);
            if (item == null) {
                return;
            }
            // The Integer is unboxed, so this compares values, not references.
            if (item == selectedId) {
                buttonHolder.button.setEnabled(false);
                // Remembered so the next click can re-enable it.
                selectedButton = buttonHolder.button;
            }
            else {
                buttonHolder.button.setEnabled(true);
            }
            buttonHolder.button.setImageDrawable(presenter.getIcon(mode, item));
            buttonHolder.button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.button_background));
            buttonHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Disables the clicked button, re-enables the previous one and records the
                    // item. Other rows are not rebound here.
                    final ImageButton selectedButton = (ImageButton)view;
                    selectedButton.setEnabled(false);
                    if (ToolbarAdapter.this.selectedButton != null) {
                        ToolbarAdapter.this.selectedButton.setEnabled(true);
                    }
                    ToolbarAdapter.this.selectedButton = selectedButton;
                    ToolbarAdapter.this.selectedId = item;
                    host.dismiss();
                }
            });
            // Shows the item label in a tooltip below the button. Returning true consumes the long
            // press, so the click listener does not also fire.
            buttonHolder.button.setOnLongClickListener(view -> {
                final String itemLabel = presenter.getItemLabel(mode, item);
                final Activity context = activity;
                final e_2.b_2 builder = new e_2.b_2();
                builder.a(buttonHolder.button, e_2.e_3.BOTTOM);
                final e_2.d_2 tooltipAnimation = new e_2.d_2();
                tooltipAnimation.a(true, false);
                tooltipAnimation.b(true, false);
                builder.a(tooltipAnimation, 4000L);
                builder.a(0L);
                builder.b(0L);
                builder.a(itemLabel);
                builder.a(600);
                builder.a(true);
                builder.b(false);
                builder.b(R.style.ToolTipLayoutCustomStyle);
                builder.a();
                e_2.a(context, builder).a();
                return true;
            });
        }

        @Override
        public ButtonHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
            final ImageButton imageButton = new ImageButton(viewGroup.getContext());
            // 45x40 dp matches the size of the bitmaps drawn by createLabelDrawable and
            // createTwoLineDrawable. There is a 3 dp margin on each side.
            final RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams((int)TypedValue.applyDimension(1, 45.0f, activity.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(1, 40.0f, activity.getResources().getDisplayMetrics()));
            final int margin = (int)TypedValue.applyDimension(1, 3.0f, activity.getResources().getDisplayMetrics());
            layoutParams.setMargins(margin, margin, margin, margin);
            imageButton.setLayoutParams(layoutParams);
            return new ButtonHolder(imageButton);
        }

        void selectId(final int selectedId) {
            this.selectedId = selectedId;
            notifyDataSetChanged();
        }

        int getSelectedIdValue() {
            return selectedId;
        }

        public void reloadItems() {
            // The -1 entry added by the constructor flag is not re-inserted into the new list.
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

    public interface ToolbarHost {
        void startFocusBracketing(int first, int second);

        void setRangeFull(int first, int second, boolean firstFlag, boolean secondFlag, int extra);

        void addItem(SessionListener listener);

        void showText(String text);

        void setValueAt(short prop, int value);

        void removeEntry(SessionListener listener);

        void showTitled(String title, String text);

        void setLevel(int value);

        void setDuration(int value);

        void hide();

        void pause();

        void cancel();

        void clear();

        void dismiss();

        boolean isOpen();

        int getCount();

        void onFocusDialogClosed();

        void show();

        void resume();

        int getPosition();

        boolean isBusy();
    }
}
