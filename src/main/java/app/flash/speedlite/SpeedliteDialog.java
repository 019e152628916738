/*
 * Shows a floating dialog for flash settings: a firing checkbox, a row of buttons for flash mode,
 * a row for sync mode, and three wheels for exposure compensation, zoom and a power factor.
 * setController must run before the view is built, because onCreateView and updateUi read and
 * write the settings listener that call fetches from the presenter. Each control writes straight
 * to that listener and reports the change through the presenter's showTitledMessage. While its
 * view exists the dialog is registered as a session listener, and one property-change code makes
 * it reread every setting through updateUi.
 */
package app.flash.speedlite;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.camera.core.R;
import app.camera.control.ToolbarPresenter;

import camera.settings.CameraProperty;

import com.ralrovik.lvimpl.views.WheelView;
import com.ralrovik.ptpandroid.SessionListener;

import java.util.ArrayList;

public class SpeedliteDialog extends DialogFragment implements SessionListener {
    /**
     * Source and target for every setting the controls show; it is taken from the presenter in
     * setController, so it stays null until that call.
     */
    private ToolbarPresenter.ToolbarListener settings;
    /**
     * Presenter used for status messages and exposure labels; it is also passed to both adapters
     * for their click messages.
     */
    private ToolbarPresenter flashController;

    private ModeAdapter modeAdapter;
    private RecyclerView modeList;

    private ModeAdapter syncAdapter;
    private RecyclerView syncList;

    private WheelView exposureWheel;
    private WheelView zoomWheel;
    private WheelView factorWheel;

    /**
     * Each value list lines up by index with the labels given to its wheel, so one wheel index
     * picks both the shown label and the value sent to settings.
     */
    private ArrayList<Integer> exposureValues;
    private ArrayList<Integer> zoomValues;
    private ArrayList<Integer> factorValues;

    private CheckBox firingCheckBox;

    /**
     * One button of a ModeAdapter row: icon is drawn on the button, action runs on click, and
     * label becomes the message text.
     */
    class ModeItem {
        String label;
        Runnable action;
        Drawable icon;

        ModeItem(Drawable icon, Runnable action, String name) {
            this.icon = icon;
            this.action = action;
            this.label = name;
        }
    }

    /**
     * Horizontal row of image buttons that acts like a radio group: the selected button is
     * disabled so it cannot be pressed again, and the others stay enabled.
     */
    static class ModeAdapter extends RecyclerView.Adapter<ModeAdapter.ButtonHolder> {
        public class ButtonHolder extends RecyclerView.ViewHolder {
            public ImageButton button;

            public ButtonHolder(ImageButton v) {
                super(v);
                this.button = v;
            }
        }

        private ArrayList<ModeItem> items;
        private Context context;
        /**
         * Index of the disabled button; it starts at 0, so the first item shows as chosen until
         * setSelectedIndex says otherwise.
         */
        private int selectedIndex;
        /**
         * Button last disabled, kept so a click on another button can re-enable it without
         * rebinding the row.
         */
        private ImageButton selectedButton;
        private ToolbarPresenter controller;

        public ModeAdapter(Context context,
                           ToolbarPresenter controller,
                           ArrayList<ModeItem> items) {
            this.context = context;
            this.controller = controller;
            this.items = items;
            this.selectedIndex = 0;
        }

        @Override
        public ButtonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Buttons are 45 by 40 dp with a 3 dp margin on each side, converted to pixels and
            // truncated by the int cast; at density 2.0 that gives 90 by 80 px with 6 px margins.
            ImageButton button = new ImageButton(parent.getContext());

            ViewGroup.MarginLayoutParams lp =
                    new RecyclerView.LayoutParams((int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            45,
                            context.getResources().getDisplayMetrics()),
                            (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    40,
                                    context.getResources().getDisplayMetrics()));

            int m = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    3,
                    context.getResources().getDisplayMetrics());

            lp.setMargins(m, m, m, m);
            button.setLayoutParams(lp);

            return new ButtonHolder(button);
        }

        @Override
        public void onBindViewHolder(ButtonHolder holder, int position) {
            // Binding also records the button at the selected position, which is how
            // selectedButton follows a setSelectedIndex rebind.
            if (position == selectedIndex) {
                holder.button.setEnabled(false);
                selectedButton = holder.button;
            } else {
                holder.button.setEnabled(true);
            }

            holder.button.setImageDrawable(items.get(position).icon);
            holder.button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_background));
            // A click disables the pressed button, re-enables the previous one, stores the bound
            // position as the new selection, then runs the item's action and reports the item's
            // label.
            holder.button.setOnClickListener(v -> {
                ImageButton button = (ImageButton)v;
                button.setEnabled(false);

                if(selectedButton != null)
                    selectedButton.setEnabled(true);

                selectedButton = button;
                selectedIndex = position;
                items.get(position).action.run();
                controller.showTitledMessage("set mode", items.get(position).label);
            });
        }

        @Override
        public int getItemCount() {
            // A null item list counts as an empty row.
            return items == null ? 0 : items.size();
        }

        /**
         * Rebinds every row so onBindViewHolder enables and disables buttons for the new index;
         * the item's action is not run, so no setting is written.
         */
        public void setSelectedIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }

    }

    /**
     * Copies every stored setting into the controls; it runs once when the view is built and again
     * when the watched property changes.
     */
    private void updateUi() {
        firingCheckBox.setChecked(settings.isFiring());

        // TTL selects the first mode button, shows the exposure wheel and removes the factor
        // wheel; M selects the second, hides the exposure wheel while keeping its space, and shows
        // the factor wheel. Any other mode leaves the row and both wheels as they were.
        ToolbarPresenter.ToolbarListener.TooltipMode mode = settings.getFlashMode();
        if(mode == ToolbarPresenter.ToolbarListener.TooltipMode.TTL) {
            modeAdapter.setSelectedIndex(0);
            exposureWheel.setVisibility(View.VISIBLE);
            factorWheel.setVisibility(View.GONE);
        }

        if(mode == ToolbarPresenter.ToolbarListener.TooltipMode.M) {
            modeAdapter.setSelectedIndex(1);
            exposureWheel.setVisibility(View.INVISIBLE);
            factorWheel.setVisibility(View.VISIBLE);
        }

        // Sync modes map to indexes 0, 1 and 2 in the order the sync items are added in
        // onCreateView; an unmatched mode keeps the current selection.
        ToolbarPresenter.ToolbarListener.SyncMode syncMode = settings.getSyncMode();
        if(syncMode == ToolbarPresenter.ToolbarListener.SyncMode.Sync1)
            syncAdapter.setSelectedIndex(0);
        if(syncMode == ToolbarPresenter.ToolbarListener.SyncMode.Sync2)
            syncAdapter.setSelectedIndex(1);
        if(syncMode == ToolbarPresenter.ToolbarListener.SyncMode.SyncH)
            syncAdapter.setSelectedIndex(2);

        // Each stored value is looked up in its value list, and indexOf gives -1 for an unlisted
        // value, which leaves that wheel where it is. For example a zoom of 5 sits at index 2 and
        // selects 28mm, and a factor of 24 sits at index 9 and selects 1/8.
        int comp = settings.getExposureComp();
        int compIndex = exposureValues.indexOf(comp);
        if(compIndex >= 0)
            exposureWheel.selectIndex(compIndex);

        int zoom = settings.getZoom();
        int zoomIndex = zoomValues.indexOf(zoom);
        if(zoomIndex >= 0)
            zoomWheel.selectIndex(zoomIndex);

        int factor = settings.getFactor();
        int factorIndex = factorValues.indexOf(factor);
        if(factorIndex >= 0)
            factorWheel.selectIndex(factorIndex);

    }

    /**
     * Pairs with addSessionListener at the end of onCreateView, so property changes stop reaching
     * a dialog whose views are gone.
     */
    @Override
    public void onDestroyView() {
        ((ToolbarPresenter.ToolbarHost)requireActivity()).removeSessionListener(this);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_speedlite_dialog, parent);
        PreferenceManager.getDefaultSharedPreferences(requireActivity());

        layout.findViewById(R.id.btnClose).setOnClickListener(
                (View v) -> {
                    // Closing the dialog tells the host it closed, as onCancel does.
                    requireDialog().dismiss();
                    ((ToolbarPresenter.ToolbarHost) requireActivity()).onFocusDialogClosed();
                });

        firingCheckBox = layout.findViewById(R.id.cb_fireFlash);
        firingCheckBox.setOnCheckedChangeListener((button, checked) ->{
            flashController.showTitledMessage("set firing", checked + "");
            settings.setFiring(checked);
        });
        // The change listener is already attached, so this call triggers it whenever the stored
        // state differs from the layout's initial state, which shows a message and writes the same
        // value back.
        firingCheckBox.setChecked(settings.isFiring());

        modeList = layout.findViewById(R.id.modeList);
        modeList.setLayoutManager(
                new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));

        Resources resources = requireContext().getResources();

        // Item order fixes the indexes updateUi selects: TTL is 0 and M is 1.
        ArrayList<ModeItem> modeItems = new ArrayList<>();
        modeItems.add(new ModeItem(resources.getDrawable(R.drawable.ic_ttl),
                () -> settings.setFlashMode(ToolbarPresenter.ToolbarListener.TooltipMode.TTL), "TTL"));
        modeItems.add(new ModeItem(resources.getDrawable(R.drawable.ic_mode_m),
                () -> settings.setFlashMode(ToolbarPresenter.ToolbarListener.TooltipMode.M), "M"));

        // The activity is the adapter's context, used to convert the button sizes and load the
        // button background.
        modeAdapter = new ModeAdapter(requireActivity(), flashController, modeItems);
        modeList.setAdapter(modeAdapter);

        syncList = layout.findViewById(R.id.syncList);
        syncList.setLayoutManager(
                new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));

        ArrayList<ModeItem> syncItems = new ArrayList<>();
        syncItems.add(new ModeItem(resources.getDrawable(R.drawable.ic_sync1),
                () -> settings.setSyncMode(ToolbarPresenter.ToolbarListener.SyncMode.Sync1), "Sync1"));
        syncItems.add(new ModeItem(resources.getDrawable(R.drawable.ic_sync2),
                () -> settings.setSyncMode(ToolbarPresenter.ToolbarListener.SyncMode.Sync2), "Sync2"));
        syncItems.add(new ModeItem(resources.getDrawable(R.drawable.ic_synch),
                () -> settings.setSyncMode(ToolbarPresenter.ToolbarListener.SyncMode.SyncH), "SyncH"));

        syncAdapter = new ModeAdapter(requireActivity(), flashController, syncItems);
        syncList.setAdapter(syncAdapter);

        exposureWheel = layout.findViewById(R.id.wv_exposure);

        // Nineteen compensation values in the order added, with FlashComp_0 at index 9, the middle
        // of the wheel.
        exposureValues = new ArrayList<>();
        exposureValues.add(CameraProperty.FlashComp_n3.value);
        exposureValues.add(CameraProperty.FlashComp_n2_2by3.value);
        exposureValues.add(CameraProperty.FlashComp_n2_1by3.value);
        exposureValues.add(CameraProperty.FlashComp_n2.value);

        exposureValues.add(CameraProperty.FlashComp_n1_2by3.value);
        exposureValues.add(CameraProperty.FlashComp_n1_1by3.value);
        exposureValues.add(CameraProperty.FlashComp_n1.value);
        exposureValues.add(CameraProperty.FlashComp_n2by3.value);

        exposureValues.add(CameraProperty.FlashComp_n1by3.value);
        exposureValues.add(CameraProperty.FlashComp_0.value);
        exposureValues.add(CameraProperty.FlashComp_1by3.value);
        exposureValues.add(CameraProperty.FlashComp_2by3.value);

        exposureValues.add(CameraProperty.FlashComp_1.value);
        exposureValues.add(CameraProperty.FlashComp_1_1by3.value);
        exposureValues.add(CameraProperty.FlashComp_1_2by3.value);
        exposureValues.add(CameraProperty.FlashComp_2.value);

        exposureValues.add(CameraProperty.FlashComp_2_1by3.value);
        exposureValues.add(CameraProperty.FlashComp_2_2by3.value);
        exposureValues.add(CameraProperty.FlashComp_3.value);

        ArrayList<String> wheelItems = new ArrayList<>();
        // Each label comes from the presenter for one value and a fixed property code, so the
        // wheel text follows the order of exposureValues.
        for(int i : exposureValues) {
            wheelItems.add(flashController.getItemLabel((short)-12256, i));
        }

        exposureWheel.setItems(wheelItems);
        // The wheel index is mapped back to the raw value, and that value is what settings and the
        // message receive.
        exposureWheel.setOnWheelItemSelectedListener((i) -> {
            int val = exposureValues.get(i);
            settings.setExposureComp(val);
            flashController.showTitledMessage("set comp", val + "");
        });

        zoomWheel = layout.findViewById(R.id.wv_zoom);

        // Zoom values pair with the labels below by index, so 14 is shown as A and 3 as 24mm; the
        // list is not in numeric order.
        zoomValues = new ArrayList<>();
        zoomValues.add(14);
        zoomValues.add(3);
        zoomValues.add(5);
        zoomValues.add(7);
        zoomValues.add(9);
        zoomValues.add(11);
        zoomValues.add(13);
        zoomValues.add(15);

        ArrayList<String> zoomItems = new ArrayList<>();
        zoomItems.add("A");
        zoomItems.add("24mm");
        zoomItems.add("28mm");
        zoomItems.add("35mm");
        zoomItems.add("50mm");
        zoomItems.add("70mm");
        zoomItems.add("80mm");
        zoomItems.add("105mm");

        zoomWheel.setItems(zoomItems);
        // Unlike the other wheels, the message here shows the label rather than the raw value.
        zoomWheel.setOnWheelItemSelectedListener((i) -> {
            int val = zoomValues.get(i);
            settings.setZoom(val);
            flashController.showTitledMessage("set zoom", zoomItems.get(i));
        });

        factorWheel = layout.findViewById(R.id.wv_factor);

        // Nineteen factor values, highest first, paired with the labels below by index: 48 is
        // shown as 64, 40 as 32 and 0 as 1/1, while the dots mark the steps between named labels.
        factorValues = new ArrayList<>();

        factorValues.add(48);
        factorValues.add(45);
        factorValues.add(42);
        factorValues.add(40);

        factorValues.add(37);
        factorValues.add(34);
        factorValues.add(32);
        factorValues.add(29);

        factorValues.add(26);
        factorValues.add(24);
        factorValues.add(21);
        factorValues.add(18);

        factorValues.add(16);
        factorValues.add(13);
        factorValues.add(10);
        factorValues.add(8);

        factorValues.add(5);
        factorValues.add(2);
        factorValues.add(0);


        ArrayList<String> factorItems = new ArrayList<>();
        factorItems.add("64");
        factorItems.add(".");
        factorItems.add(".");
        factorItems.add("32");

        factorItems.add(".");
        factorItems.add(".");
        factorItems.add("16");
        factorItems.add(".");

        factorItems.add(".");
        factorItems.add("1/8");
        factorItems.add(".");
        factorItems.add(".");

        factorItems.add("1/4");
        factorItems.add(".");
        factorItems.add(".");
        factorItems.add("1/2");

        factorItems.add(".");
        factorItems.add(".");
        factorItems.add("1/1");

        factorWheel.setItems(factorItems);

        factorWheel.setOnWheelItemSelectedListener((i)->{
            int val = factorValues.get(i);
            settings.setFactor(val);
            flashController.showTitledMessage("set factor", val + "");
        });




        // Controls are filled only after every wheel and adapter exists, since updateUi touches
        // all of them, and the session listener is added last so a property change cannot reach
        // views that are not set up yet.
        updateUi();

        ((ToolbarPresenter.ToolbarHost) requireActivity()).addSessionListener(this);

        return layout;
    }

    /**
     * Left empty; of the listener callbacks, only onPropValueChanged reacts.
     */
    @Override
    public void handleObjectRemoved(int i) {

    }

    /**
     * Shows the dialog and runs the pending fragment transaction at once so requireDialog works on
     * the next lines. The window was made non-focusable in onCreateDialog; it first takes the
     * activity's system UI visibility flags and only then clears that flag so it can receive
     * focus.
     */
    public void showIn(AppCompatActivity activity) {
        // The style has to be set before show, because the dialog is built with it while showing.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo);
        show(activity.getSupportFragmentManager(), null);
        getParentFragmentManager().executePendingTransactions();

        requireDialog().getWindow().getDecorView().setSystemUiVisibility(requireActivity()
                .getWindow().getDecorView().getSystemUiVisibility());

        requireDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Must be called before the dialog is shown: it stores the presenter and fetches the settings
     * listener that every control works on.
     */
    public void setController(ToolbarPresenter controller) {
        this.flashController = controller;
        settings = this.flashController.getSpeedliteSettings();
    }

    @Override
    public void onNotice(String s, String s1) {

    }

    @Override
    public void sendOperation(short i) {

    }

    /**
     * Only one property code triggers a refresh; any other code, and the param in every case, is
     * ignored.
     */
    @Override
    public void onPropValueChanged(short operationCode, int param) {
        switch (operationCode) {
            case (short) 0xd1cb:
                updateUi();
            break;
        }
    }

    @Override
    public void onPropListChanged(short i, ArrayList<Integer> arrayList) {

    }

    @Override
    public void onObjectAdded(int i) {

    }

    @Override
    public void onObjectRemoved(int i) {

    }

    @Override
    public void onStoreChanged(int i) {

    }

    @Override
    public void reset() {

    }

    @Override
    public void selectObject(int i) {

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
     * Builds a window without a title that wraps its content in landscape and is 350 dp tall in
     * portrait, for example 700 px at density 2.0.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        boolean landscape =
                (getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE);

        // only applied as the height in portrait
        int portraitHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                350,
                getResources().getDisplayMetrics());

        int height = landscape ?
                WindowManager.LayoutParams.WRAP_CONTENT : portraitHeight;

        dialog.getWindow().setLayout(
                WindowManager.LayoutParams.WRAP_CONTENT, height);

        // Touching outside does not close it, so the close button, a cancel, or a configuration
        // change ends it.
        dialog.setCanceledOnTouchOutside(false);

        // The screen behind is dimmed by half and the dialog is drawn at 90% opacity;
        // FLAG_NOT_FOCUSABLE stays set until showIn clears it.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0.5f;
        layoutParams.alpha = 0.9f;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        dialog.getWindow().setAttributes(layoutParams);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling tells the host the dialog closed, the same as the close button.
        super.onCancel(dialog);
        ((ToolbarPresenter.ToolbarHost) requireActivity()).onFocusDialogClosed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change closes the dialog and tells the host before the superclass handles it.
        dismiss();
        ((ToolbarPresenter.ToolbarHost) requireActivity()).onFocusDialogClosed();
        super.onConfigurationChanged(newConfig);
    }
}
