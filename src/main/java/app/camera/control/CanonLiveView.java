/*
 * Drives one camera's live view from a toolbar presenter by mapping its abstract hooks to numeric
 * property and operation codes sent through the PtpManager controller, and by building the icons
 * and labels the toolbar shows. The capture methods (takePicture, the touch and hold handlers, and
 * startTimedExposure with captureSequence) send ordered sequences of operations -28376 and -28375,
 * spaced by handler delays, and disable and re-enable the capture and movie buttons around them.
 * Image-format state flows from the camera's -12000 array into rawFormats and jpegFormats, then
 * into the two ToolbarAdapters and the format icons, and back to the camera through applyFormats
 * and encodeFormatArray. setUpViews must run before any method that touches the cached views, and
 * the constructor calls it once. The inner FlashControl reads and writes the -11829 array for
 * flash settings.
 */
package app.camera.control;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.camera.core.R;

import com.ralrovik.ptpandroid.DevicePropListener;
import com.ralrovik.ptpandroid.PtpManager;

import app.resources.ObjectChecks;
import camera.settings.CameraProperty;
import app.exif.tiff.PtpPacket;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Builds on ToolbarPresenter, whose activityRef, controllerRef, hostRef and handler fields are
 * used throughout. Several methods check controllerRef.get() for null again inside delayed tasks
 * and replies, because by the time those run it can return null. Most setters pass null or an
 * empty listener, so the camera's reply to them is ignored.
 */
public class CanonLiveView extends ToolbarPresenter {

    /**
     * Replaced on every setUpViews; getSpeedliteSettings returns the current instance.
     */
    private ToolbarListener flashControl;

    /**
     * The last id given to setLiveViewZoom. decorateBitmap crops only when it is 2.
     */
    private int magnification;

    /**
     * Cached by setUpViews from the activity layout. startTimedExposure and handleTouchUp disable
     * captureButton around an exposure, and startTimedExposure also disables movieRecButton.
     */
    private Button movieRecButton;
    private ImageButton primaryFormatButton;
    private ImageView secondaryFormatView;
    private ImageButton captureButton;

    /**
     * Image-format ids split by label: rawFormats holds those whose label starts with "R", and
     * jpegFormats holds the rest. setUpViews, onPropListChanged and the two adapter factories
     * reload them. selectCurrentFormats reads rawFormats without reloading it first.
     */
    private ArrayList<Integer> rawFormats;
    private ArrayList<Integer> jpegFormats;

    /**
     * -1 means no format is shown. updateFormatIcon compares against these to detect a change.
     */
    private int primaryFormat;
    private int secondaryFormat;
    private boolean captureHeld;
    private Runnable pendingCallback;
    /**
     * Written only when startTimedExposure leaves a non-bulb mode, and read back by captureSequence.
     */
    private int savedShutterValue;

    /**
     * Set from the reply in onLiveViewStarted and returned by isMirrorUpLocked.
     */
    private boolean mirrorUpLocked = false;
    private boolean mirrorSupported = false;

    /**
     * The reply to the Mirror_Down write arrives later through the listener, so isMirrorSupported
     * reads false until then.
     */
    public CanonLiveView(final Activity activity,
                         final ToolbarHost host,
                         final PtpManager controller
    ) {
        super(activity, host, controller);

        // Sent from the constructor. mirrorSupported becomes true only on a reply of 8193 and stays
        // false for any other reply.
        controller.setPropertyValue(CameraProperty.Mirror_Down, response -> {
            if (response == 8193)
                mirrorSupported = true;
        });
        // setUpViews looks views up by id, so the activity layout must already contain them when the
        // presenter is built.
        setUpViews();
    }

    // Count of formats, followed by the four bytes of each format, most significant first
    private int[] encodeFormatArray(final int[] values) {

        // Example: values {0x00010203} gives {1, 0, 1, 2, 3}. Two values give nine ints: the count
        // first, then four ints for each value.
        final int[] results = new int[values.length * 4 + 1];
        results[0] = values.length;
        for (
                int index = 0, value = 0;
                index < values.length;
                index++
        ) {
            value = values[index];
            for (int x = 0; x < 4; x++) {
                // The mask keeps the top byte and the shift by 24 moves it to the low end. value
                // is then shifted left, so the next byte becomes the top one on the next pass.
                final int input = (value & 0xFF000000) >> (8 * 3);
                value <<= 8;
                results[index * 4 + x + 1] = input;
            }
        }
        return results;
    }

    /**
     * Returns an empty list when there is no controller or the camera gives no allowed values for
     * the image-format property. Each label comes from getItemLabel, so an id with no
     * CameraProperty entry gets the empty label and is counted here as JPEG.
     */
    private ArrayList<Integer> loadJpegFormats() {
        final ArrayList<Integer> results = new ArrayList<>();
        if (controllerRef.get() == null) return results;
        final ArrayList<Integer> formats = controllerRef.get().getAllowedValues(getImageFormatProp());
        if (formats != null) {
            for (final int format : formats) {
                if (!getItemLabel(getImageFormatProp(), format).startsWith("R")) results.add(format);
            }
        }
        return results;
    }

    /**
     * Same filter as loadJpegFormats with the test inverted, so for the same allowed list each id
     * goes into one of the two lists.
     */
    private ArrayList<Integer> loadRawFormats() {
        final ArrayList<Integer> results = new ArrayList<>();
        if (controllerRef.get() == null) return results;
        final ArrayList<Integer> formats = controllerRef.get().getAllowedValues(getImageFormatProp());
        if (formats != null) {
            for (final int format : formats) {
                if (getItemLabel(getImageFormatProp(), format).startsWith("R")) results.add(format);
            }
        }
        return results;
    }

    private boolean isBulbMode() {
        // Reads the exposure-mode value through getExposureModeProp, and both Mode_Bulb and Mode_B
        // count as bulb. The controller is used directly, so callers need one present.
        final int mode = controllerRef.get().getPropertyValue(getExposureModeProp());
        return mode == CameraProperty.Mode_Bulb.value || mode == CameraProperty.Mode_B.value;
    }


    // Icons:
    private Drawable driveModeIcon(final int item) {
        // Maps each known drive mode to its drawable. Any other value is logged through
        // ObjectChecks and gets ic_unknown, so an unlisted camera value shows a placeholder icon.
        final Resources resources;
        final int id;
        if (item == CameraProperty.DriveMode_SingleFrame.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_dm_single;
        } else if (item == CameraProperty.DriveMode_Continuous.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_dm_cont;
        } else if (item == CameraProperty.DriveMode_SilentSingleFrame.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_dm_single_silent;
        } else if (item == CameraProperty.DriveMode_SilentContinuous.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_dm_cont_silent;
        } else if (item == CameraProperty.DriveMode_10SecSelfTimer.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_dm_timer;
        } else if (item == CameraProperty.DriveMode_2SecSelfTimer.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_dm_timer_2;
        } else if (item == CameraProperty.DriveMode_10SecSelfTimerWithContinuous.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_dm_timer_c;
        } else if (item == CameraProperty.DriveMode_HighSpeedContinuous.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_dm_nikon_h;
        } else if (item == CameraProperty.DriveMode_LowSpeedContinuous.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_dm_nikon_l;
        } else {
            ObjectChecks.logMessage("Unknown Drivemode: " + item);
            resources = activityRef.get().getResources();
            id = R.drawable.ic_unknown;
        }
        return resources.getDrawable(id);
    }

    private Drawable imageFormatIcon(final int id) {
        // -1 is the marker for no format and gives null, which clears an ImageView when passed to
        // setImageDrawable.
        if (id == -1) return null;
        final Resources resources;
        final int resource;
        if (id == CameraProperty.ImageFormat_Raw.value) {
            resources = activityRef.get().getResources();
            resource = R.drawable.ic_if_raw;
        } else if (id == CameraProperty.ImageFormat_RawM.value) {
            resources = activityRef.get().getResources();
            resource = R.drawable.ic_if_mraw;
        } else if (id == CameraProperty.ImageFormat_RawS.value) {
            resources = activityRef.get().getResources();
            resource = R.drawable.ic_if_sraw;
        } else if (id == CameraProperty.ImageFormat_LFine.value) {
            resources = activityRef.get().getResources();
            resource = R.drawable.ic_if_lfine;
        } else if (id == CameraProperty.ImageFormat_LNormal.value) {
            resources = activityRef.get().getResources();
            resource = R.drawable.ic_if_lnormal;
        } else if (id == CameraProperty.ImageFormat_MFine.value) {
            resources = activityRef.get().getResources();
            resource = R.drawable.ic_if_mfine;
        } else if (id == CameraProperty.ImageFormat_MNormal.value) {
            resources = activityRef.get().getResources();
            resource = R.drawable.ic_if_mnormal;
        } else if (id == CameraProperty.ImageFormat_SFine.value) {
            resources = activityRef.get().getResources();
            resource = R.drawable.ic_if_sfine;
        } else if (id == CameraProperty.ImageFormat_SNormal.value) {
            resources = activityRef.get().getResources();
            resource = R.drawable.ic_if_snormal;
        } else if (id == CameraProperty.ImageFormat_S1Fine.value) {
            resources = activityRef.get().getResources();
            resource = R.drawable.ic_if_s1fine;
        } else if (id == CameraProperty.ImageFormat_S1Normal.value) {
            resources = activityRef.get().getResources();
            resource = R.drawable.ic_if_s1normal;
        } else if (id == CameraProperty.ImageFormat_S2Fine.value || id == CameraProperty.ImageFormat_S2Normal.value) {
            resources = activityRef.get().getResources();
            resource = R.drawable.ic_if_s2;
        } else if (id == CameraProperty.ImageFormat_S3Fine.value || id == CameraProperty.ImageFormat_S3Normal.value) {
            resources = activityRef.get().getResources();
            resource = R.drawable.ic_if_s3;
        } else {
            resources = activityRef.get().getResources();
            resource = R.drawable.ic_unknown;
        }
        return resources.getDrawable(resource);
    }

    // Labels:
    private String driveModeLabel(final int item) {
        // Unknown values return the empty string, which getItemLabel passes on unchanged. Nothing
        // is logged here, unlike in driveModeIcon.
        final String message;
        if (item == CameraProperty.DriveMode_SingleFrame.value) {
            message = activityRef.get().getString(StringResources.dm_single);
        } else if (item == CameraProperty.DriveMode_Continuous.value) {
            message = activityRef.get().getString(StringResources.dm_cont);
        } else if (item == CameraProperty.DriveMode_SilentSingleFrame.value) {
            message = activityRef.get().getString(StringResources.dm_ssingle);
        } else if (item == CameraProperty.DriveMode_SilentContinuous.value) {
            message = activityRef.get().getString(StringResources.dm_scont);
        } else if (item == CameraProperty.DriveMode_10SecSelfTimer.value) {
            message = activityRef.get().getString(StringResources.dm_10sec);
        } else if (item == CameraProperty.DriveMode_2SecSelfTimer.value) {
            message = activityRef.get().getString(StringResources.dm_2sec);
        } else if (item == CameraProperty.DriveMode_10SecSelfTimerWithContinuous.value) {
            message = activityRef.get().getString(StringResources.dm_10sec_cont);
        } else if (item == CameraProperty.DriveMode_HighSpeedContinuous.value) {
            message = activityRef.get().getString(StringResources.dm_contH);
        } else if (item == CameraProperty.DriveMode_LowSpeedContinuous.value) {
            message = activityRef.get().getString(StringResources.dm_contL);
        } else return "";
        return message;
    }


    /**
     * Four metering modes have icons. Any other value falls to ic_unknown without a log entry.
     */
    private Drawable meteringIcon(final int item) {
        final Resources resources;
        final int id;
        if (item == CameraProperty.Metering_CenterWeighted.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_metering_cw;
        } else if (item == CameraProperty.Metering_Spot.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_metering_spot;
        } else if (item == CameraProperty.Metering_Partial.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_metering_partial;
        } else if (item == CameraProperty.Metering_Evaluative.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_metering_eval;
        } else {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_unknown;
        }
        return resources.getDrawable(id);
    }

    /**
     * Covers the same four metering modes as meteringIcon. Other values give the empty label.
     */
    private String meteringLabel(final int item) {
        final String message;
        if (item == CameraProperty.Metering_CenterWeighted.value) {
            message = activityRef.get().getString(StringResources.mt_center);
        } else if (item == CameraProperty.Metering_Spot.value) {
            message = activityRef.get().getString(StringResources.mt_spot);
        } else if (item == CameraProperty.Metering_Partial.value) {
            message = activityRef.get().getString(StringResources.mt_partial);
        } else if (item == CameraProperty.Metering_Evaluative.value) {
            message = activityRef.get().getString(StringResources.mt_evaluative);
        } else return "";
        return message;
    }

    /**
     * Eleven styles, Auto through User3, each get a drawable, and every other value gets
     * ic_unknown.
     */
    private Drawable pictureStyleIcon(final int item) {
        final Resources resources;
        final int id;
        if (item == CameraProperty.PictureStyle_Auto.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_picstyle_a;
        } else if (item == CameraProperty.PictureStyle_Standard.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_picstyle_s;
        } else if (item == CameraProperty.PictureStyle_Neutral.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_picstyle_n;
        } else if (item == CameraProperty.PictureStyle_Monochrome.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_picstyle_m;
        } else if (item == CameraProperty.PictureStyle_Faithful.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_picstyle_f;
        } else if (item == CameraProperty.PictureStyle_FineDetail.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_picstyle_fd;
        } else if (item == CameraProperty.PictureStyle_Landscape.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_picstyle_l;
        } else if (item == CameraProperty.PictureStyle_Portrait.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_picstyle_p;
        } else if (item == CameraProperty.PictureStyle_User1.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_picstyle_1;
        } else if (item == CameraProperty.PictureStyle_User2.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_picstyle_2;
        } else if (item == CameraProperty.PictureStyle_User3.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_picstyle_3;
        } else {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_unknown;
        }
        return resources.getDrawable(id);
    }

    /**
     * Checks the same eleven styles in the same order as pictureStyleIcon, so any value with its
     * own icon also has a label.
     */
    private String pictureStyleLabel(final int item) {
        final String message;
        if (item == CameraProperty.PictureStyle_Auto.value) {
            message = activityRef.get().getString(StringResources.ps_a);
        } else if (item == CameraProperty.PictureStyle_Standard.value) {
            message = activityRef.get().getString(StringResources.ps_s);
        } else if (item == CameraProperty.PictureStyle_Neutral.value) {
            message = activityRef.get().getString(StringResources.ps_n);
        } else if (item == CameraProperty.PictureStyle_Monochrome.value) {
            message = activityRef.get().getString(StringResources.ps_m);
        } else if (item == CameraProperty.PictureStyle_Faithful.value) {
            message = activityRef.get().getString(StringResources.ps_f);
        } else if (item == CameraProperty.PictureStyle_FineDetail.value) {
            message = activityRef.get().getString(StringResources.ps_fd);
        } else if (item == CameraProperty.PictureStyle_Landscape.value) {
            message = activityRef.get().getString(StringResources.ps_l);
        } else if (item == CameraProperty.PictureStyle_Portrait.value) {
            message = activityRef.get().getString(StringResources.ps_p);
        } else if (item == CameraProperty.PictureStyle_User1.value) {
            message = activityRef.get().getString(StringResources.ps_1);
        } else if (item == CameraProperty.PictureStyle_User2.value) {
            message = activityRef.get().getString(StringResources.ps_2);
        } else if (item == CameraProperty.PictureStyle_User3.value) {
            message = activityRef.get().getString(StringResources.ps_3);
        } else return "";
        return message;
    }

    /**
     * Ten white-balance values have icons, and any other value gets ic_unknown.
     */
    private Drawable whiteBalanceIcon(final int item) {
        final Resources resources;
        final int id;
        if (item == CameraProperty.WhiteBalance_Auto.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_wb_awb;
        } else if (item == CameraProperty.WhiteBalance_Sunny.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_wb_sunny;
        } else if (item == CameraProperty.WhiteBalance_Shade.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_wb_shadow;
        } else if (item == CameraProperty.WhiteBalance_Cloudy.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_wb_cloudy;
        } else if (item == CameraProperty.WhiteBalance_Flash.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_wb_flash;
        } else if (item == CameraProperty.WhiteBalance_ColorTemp.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_wb_k;
        } else if (item == CameraProperty.WhiteBalance_Fluorescent.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_wb_iridescent;
        } else if (item == CameraProperty.WhiteBalance_Tungsten.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_wb_incandescent;
        } else if (item == CameraProperty.WhiteBalance_WhitePaper.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_wb_custom;
        } else if (item == CameraProperty.WhiteBalance_AWBW.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_wb_awbw;
        } else {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_unknown;
        }
        return resources.getDrawable(id);
    }

    /**
     * Same ten values as whiteBalanceIcon in a different order. The order has no effect, since
     * each branch compares a single value.
     */
    private String whiteBalanceLabel(final int item) {
        final String message;
        if (item == CameraProperty.WhiteBalance_Auto.value) {
            message = activityRef.get().getString(StringResources.wb_auto);
        } else if (item == CameraProperty.WhiteBalance_AWBW.value) {
            message = activityRef.get().getString(StringResources.wb_awbw);
        } else if (item == CameraProperty.WhiteBalance_Sunny.value) {
            message = activityRef.get().getString(StringResources.wb_sunny);
        } else if (item == CameraProperty.WhiteBalance_Cloudy.value) {
            message = activityRef.get().getString(StringResources.wb_cloudy);
        } else if (item == CameraProperty.WhiteBalance_ColorTemp.value) {
            message = activityRef.get().getString(StringResources.wb_kelvin);
        } else if (item == CameraProperty.WhiteBalance_Tungsten.value) {
            message = activityRef.get().getString(StringResources.wb_tungsten);
        } else if (item == CameraProperty.WhiteBalance_Flash.value) {
            message = activityRef.get().getString(StringResources.wb_flash);
        } else if (item == CameraProperty.WhiteBalance_Fluorescent.value) {
            message = activityRef.get().getString(StringResources.wb_fluorescent);
        } else if (item == CameraProperty.WhiteBalance_WhitePaper.value) {
            message = activityRef.get().getString(StringResources.wb_manual);
        } else if (item == CameraProperty.WhiteBalance_Shade.value) {
            message = activityRef.get().getString(StringResources.wb_Shade);
        } else return "";
        return message;
    }

    //Overrides:
    @Override
    public short getImageFormatProp() {
        // Image-format property id. Its value is the number of formats and its elements are the
        // format ids, which is how updateFormatIcon and selectCurrentFormats read it. getIcon and
        // updateFormatIcon also use -12000 directly.
        return -12000;
    }

    @Override
    public short getExposureModeProp() {
        // isBulbMode, canRecordMovie and getIcon's modeIcon branch all go through this id.
        return -12027;
    }

    @Override
    public int getBracketing() {
        // Reads the same id that getBracketingProp returns and getBracketingValues lists.
        return controllerRef.get().getPropertyValue((short) -11815);
    }

    @Override
    public int getWidth() {
        // Reads property -255, and getHeight reads the neighbouring id -254.
        return controllerRef.get().getPropertyValue((short) -255);
    }

    @Override
    public short getShutterSpeedProp() {
        // hasBulbShutter, isBulbSelected and startTimedExposure use this id, and getDelayMillis
        // reads the same -12030 directly.
        return -12030;
    }

    @Override
    public ToolbarListener getSpeedliteSettings() {
        // Set by setUpViews, which the constructor calls, so after construction it is the
        // FlashControl from the latest setUpViews.
        return flashControl;
    }

    @Override
    public boolean isAnimated() {
        return false;
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public boolean isTouchFocusSupported() {
        // Same operation code that setFocusPoint sends.
        return controllerRef.get().isOperationSupported((short) -28327);
    }

    @Override
    public boolean isMirrorUpLocked() {
        return mirrorUpLocked;
    }

    @Override
    public boolean isBracketingSupported() {
        // Reported as supported without asking the camera. setBracketing writes to
        // getBracketingProp.
        return true;
    }

    @Override
    public boolean hasBulbShutter() {
        final ArrayList<Integer> items = controllerRef.get().getAllowedValues(getShutterSpeedProp());
        // A null allowed list counts as having no bulb value. && binds tighter than ||, so bulb
        // mode alone is enough.
        return isBulbMode() || items != null && items.contains(CameraProperty.Tv_BULB.value);
    }

    @Override
    public boolean isLiveViewZoomSupported() {
        // Same operation code that setLiveViewZoom sends.
        return controllerRef.get().isOperationSupported((short) -28328);
    }

    @Override
    public boolean isMovieRecording() {
        // 4 is the value startMovieRecording writes; stopMovieRecording writes 0.
        return controllerRef.get().getPropertyValue((short) -11848) == 4;
    }

    @Override
    public boolean canRecordMovie() {
        final int current = controllerRef.get().getPropertyValue(getExposureModeProp());
        // -11838 is also the id getMarginEnd returns. Any positive value, or the video exposure
        // mode, enables recording.
        return controllerRef.get().getPropertyValue((short) -11838) > 0
                || CameraProperty.Mode_Video.value == current;
    }

    @Override
    public boolean isBulbSupported() {
        // Same operation the capture paths test before sending -28376. Without it,
        // handleHoldStart, takePicture and handleTouchUp fall back to a plain capture, and the
        // other capture paths send nothing.
        return controllerRef.get().isOperationSupported((short) -28376);
    }

    @Override
    public boolean isMirrorSupported() {
        return mirrorSupported;
    }

    @Override
    public boolean isManualFocusSupported() {
        // Same operation code that driveFocus sends.
        return controllerRef.get().isOperationSupported((short) -28331);
    }

    //##################################################
    //Presenter Overrides
    @Override
    public void onLiveViewStarted() {
        // When disconnected nothing is sent, so the host gets no onLiveViewSetUp call from here.
        if (controllerRef.get() != null && controllerRef.get().isConnected()) {
            controllerRef.get().sendOperation((short) -28354,
                    0,
                    response -> {
                        // A reply of 8193 sets the flag and any other reply clears it. The host is
                        // told only after the flag is set, so isMirrorUpLocked is current inside
                        // onLiveViewSetUp.
                        mirrorUpLocked = response == 8193;
                        hostRef.get().onLiveViewSetUp();
                    },
                    false);
        }
    }

    @Override
    public void setUpViews() {
        // Each call reloads both format lists, replaces the cached views and builds a new
        // FlashControl, whose flashReady starts true again.
        rawFormats = loadRawFormats();
        jpegFormats = loadJpegFormats();
        movieRecButton = (Button) activityRef.get().findViewById(R.id.btn_movie_rec);
        captureButton = (ImageButton) activityRef.get().findViewById(R.id.btn_capture);
        primaryFormatButton = (ImageButton) activityRef.get().findViewById(R.id.iv_format1);
        secondaryFormatView = (ImageView) activityRef.get().findViewById(R.id.iv_format2);
        // Resetting to -1 makes the next updateFormatIcon redraw.
        primaryFormat = -1;
        secondaryFormat = -1;
        activityRef.get().findViewById(R.id.btn_zoom_t).setVisibility(View.GONE);
        activityRef.get().findViewById(R.id.btn_zoom_w).setVisibility(View.GONE);

        flashControl = new FlashControl();

        final Button button = (Button) activityRef.get().findViewById(R.id.btn_dof_preview);
        // Press sends DepthOfField_On and release sends DepthOfField_Off, and any other action
        // sends nothing. Every branch returns false, so the event is not consumed and the button's
        // own touch handling still runs.
        button.setOnTouchListener(
                (v, event) -> {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            showMessage("Dof Prev");
                            controllerRef.get().setPropertyValue(CameraProperty.DepthOfField_On, null);
                            break;
                        case MotionEvent.ACTION_UP:
                            controllerRef.get().setPropertyValue(CameraProperty.DepthOfField_Off, null);
                            break;
                        default:
                            return false;
                    }
                    return false;
                }
        );
        // Visibility is only raised to VISIBLE here. When the camera lacks the feature, the button
        // keeps whatever visibility the layout gives it.
        if (controllerRef.get().isDofPreviewSupported()) button.setVisibility(View.VISIBLE);
    }

    @Override
    public void startLiveView() {
        // super runs first. Then property -11853 is set to 0 and the live-view AF mode is set to
        // LvAfMode_Live, both with no reply handler.
        super.startLiveView();
        controllerRef.get().setDeviceProperty((short) -11853,
                0,
                null
        );
        controllerRef.get().setPropertyValue(CameraProperty.LvAfMode_Live, null);
    }

    @Override
    public void startMovieRecording() {
        // The same value goes to the camera and to the host, so isMovieRecording reads true while
        // resumed.
        controllerRef.get().setDeviceProperty((short) -11848,
                4,
                null
        );
        hostRef.get().setLocalPropValue((short) -11848,
                4
        );
    }

    @Override
    public void stopMovieRecording() {
        // Writes 0 to the camera and the same value to the host's local copy, in the same order as
        // startMovieRecording.
        controllerRef.get().setDeviceProperty((short) -11848,
                0,
                null
        );
        hostRef.get().setLocalPropValue((short) -11848,
                0
        );
    }

    @Override
    public int setFlag(final boolean force) {
        return 1;
    }

    @Override
    public Bitmap decorateBitmap(final Bitmap source) {
        // When magnification is 2, the centre half is cut out in each direction: a 640x480 frame
        // gives a 320x240 bitmap starting at (160, 120), and odd sizes round down. Any other
        // magnification returns the source object itself.
        Bitmap output = source;
        if (magnification == 2) {
            int x = source.getWidth();
            int y = source.getHeight();
            output = Bitmap.createBitmap(source, x / 4, y / 4, x / 2, y / 2);
        }
        return output;
    }

    @Override
    public String getItemLabel(final short property, final int item) {
        final String message;
        // Four properties use the local label builders, and the colour-temperature property shows
        // the raw number, so 5200 becomes "5200". Everything else is looked up in
        // CameraProperty.byProperty.
        if (property == -12026) {
            message = driveModeLabel(item);
        } else if (property == -12025) {
            message = meteringLabel(item);
        } else if (property == -12016) {
            message = pictureStyleLabel(item);
        } else if (property == -12023) {
            message = whiteBalanceLabel(item);
        } else if (property == getColorTempProp()) {
            message = "" + item;
        } else {
            // An unknown property returns the empty label silently. A known property with an
            // unknown item also shows a titled message with both values in hex before returning
            // the empty label.
            final Hashtable<Integer, CameraProperty> matches = CameraProperty.byProperty.get(property);
            if (matches == null) return "";
            if (!matches.containsKey(item)) {
                showTitledMessage("Property Not Found",
                        PtpPacket.intToHex(property) + " " + PtpPacket.intToHex(item));
                return "";
            }
            // The label is the name field of the matching CameraProperty.
            message = matches.get(item).name;
        }
        return message;
    }

    @Override
    public void handleHoldStart() {
        // Without operation -28376 a single capture is taken at once. Otherwise -28376 is sent
        // with 2 and 2, the second step of the 1,1 then 2,2 pair that takePicture sends.
        // handleHoldEnd closes the hold with -28375.
        if (controllerRef.get() != null && controllerRef.get().isConnected()) {
            if (!controllerRef.get().isOperationSupported((short) -28376)) {
                controllerRef.get().capture(null);
            } else {
                Log.d("Lv-Canon", "btnCaptureHoldStart");
                controllerRef.get().sendTwoParamOperation((short) -28376,
                        2,
                        2,
                        new DevicePropListener() {
                            @Override
                            public void onDevicePropChanged(final short value) {
                            }
                        },
                        true
                );
            }
        }
    }

    @Override
    public void driveFocus(final int delta, final DevicePropListener listener) {
        if (controllerRef.get() == null) return;
        // Negative deltas send their magnitude, and zero or positive deltas get 0x8000 added. So
        // -3 sends 3, 3 sends 0x8003 and 0 sends 0x8000.
        final int value = delta < 0 ? -delta : delta + 0x8000;
        controllerRef.get().sendOperation((short) -28331,
                value, listener, false);
    }

    /**
     * Starts a timed bulb exposure of delay seconds. It does nothing unless bulb is available, the
     * controller is connected and operation -28376 is supported. captureSequence or endTimedExposure
     * ends it.
     */
    @Override
    public void startTimedExposure(final int delay, final Runnable callback) {
        if (!hasBulbShutter()) return;
        if (controllerRef.get() == null || !controllerRef.get().isConnected()) return;
        if (!controllerRef.get().isOperationSupported((short) -28376)) return;
        // The current shutter value is saved and Tv_BULB written only outside bulb mode. In bulb
        // mode savedShutterValue keeps whatever it held before.
        if (!isBulbMode()) {
            savedShutterValue = controllerRef.get().getPropertyValue(getShutterSpeedProp());
            controllerRef.get().setDeviceProperty(getShutterSpeedProp(), CameraProperty.Tv_BULB.value, null);
        }
        // captureHeld marks a running exposure. endTimedExposure does nothing while it is false.
        captureHeld = true;
        // Both buttons stay disabled until the reply to the final -28375 with 1 in
        // captureSequence.
        captureButton.setEnabled(false);
        movieRecButton.setEnabled(false);
        // Same 1,1 then 2,2 pair that takePicture opens with. captureSequence later sends -28375
        // with 2 and then with 1.
        controllerRef.get().sendTwoParamOperation((short) -28376,
                1,
                1,
                null,
                true
        );
        controllerRef.get().sendTwoParamOperation((short) -28376,
                2,
                2,
                null,
                true
        );
        // captureSequence runs this after the closing reply. endTimedExposure clears it first, so a
        // cancelled exposure never runs it.
        pendingCallback = callback;
        hostRef.get().onExposureStarted();

        // The timer fires 250 ms before delay seconds: a delay of 30 schedules captureSequence
        // after 29750 ms, and its closing -28375 with 1 follows 500 ms later. A delay of 0 gives
        // -250, which Handler treats as already due.
        handler.postDelayed(
                captureSequence,
                delay * 1000 - 250);

    }

    // Ends a timed bulb exposure and restores the previous shutter value
    private Runnable captureSequence = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so an endTimedExposure arriving after this point returns at once.
            captureHeld = false;

            // The host hears of the end before the controller is checked, so it is told even when
            // the camera is disconnected.
            hostRef.get().onExposureEnded();
            if (controllerRef.get() == null || !controllerRef.get().isConnected()) return;

            // -28375 goes out with 2 first and then with 1 after 500 ms, the reverse of the order
            // used for -28376 at the start.
            controllerRef.get().sendOperation((short) -28375,
                    2,
                    null,
                    true
            );
            // The delayed step checks controllerRef again, since it can be null by the time it
            // runs.
            handler.postDelayed(() -> {
                if (controllerRef.get() == null) return;
                controllerRef.get().sendOperation((short) -28375,
                        1,
                        response -> {
                            captureButton.setEnabled(true);
                            movieRecButton.setEnabled(true);
                            // The saved shutter value is restored only when the mode is not bulb
                            // but Tv_BULB is still offered. That matches the case where
                            // startTimedExposure wrote Tv_BULB itself. The write happens 1500 ms after
                            // the reply.
                            if (!isBulbMode() && hasBulbShutter()) {
                                handler.postDelayed(() -> controllerRef.get().setDeviceProperty(
                                        getShutterSpeedProp(),
                                        savedShutterValue,
                                        null
                                        ),
                                        1500);
                            }
                            // The callback runs right after the buttons come back, and so before
                            // the shutter restore, which waits another 1500 ms.
                            if (pendingCallback != null) pendingCallback.run();
                        },
                        true);
            }, 500);
        }
    };


    @Override
    public void handleTouchCancel(final MotionEvent event) {
        // Nothing is sent when disconnected or unsupported, and no button state changes here.
        if (controllerRef.get() == null || !controllerRef.get().isConnected()) return;
        if (controllerRef.get().isOperationSupported((short) -28375)) {
            Log.d("Lv-Canon", "btnCaptureCancel");
            controllerRef.get().sendOperation((short) -28375,
                    1,
                    null,
                    true
            );
        }
    }

    @Override
    public void applyFormats(final ToolbarAdapter rawAdapter, final ToolbarAdapter jpegAdapter) {
        // Each adapter reports -1 when nothing is selected. Example: raw selected and JPEG at -1
        // gives one format, which encodeFormatArray turns into five ints; both selected give nine
        // ints; neither selected falls back to LFine.
        final int primary = rawAdapter.getSelectedIdValue();
        final int secondary = jpegAdapter.getSelectedIdValue();
        final int[] formats;

        if (primary == -1 || secondary == -1) {

            formats = new int[1];
            if (primary != -1) {
                formats[0] = primary;
            } else if (secondary != -1) {
                formats[0] = secondary;
            } else {
                formats[0] = CameraProperty.ImageFormat_LFine.value;
            }
        } else {
            // The order is primary then secondary, matching elements 0 and 1 as read back by
            // updateFormatIcon and selectCurrentFormats.
            formats = new int[] {primary, secondary};
        }
        // The message lists the labels of the chosen formats. With nothing selected it is empty,
        // although LFine is still sent.
        String s = "";
        if (primary != -1) {
            s += getItemLabel(getImageFormatProp(), primary) + " ";
        }
        if (secondary != -1) {
            s += getItemLabel(getImageFormatProp(), secondary);
        }
        showTitledMessage("set format", s);
        // The array is written with no reply handler, so a refused format is not reported here.
        controllerRef.get().setDevicePropertyArray(getImageFormatProp(),
                encodeFormatArray(formats), null);
    }

    @Override
    public void takePicture(final Runnable callback) {
        // Nothing happens when disconnected, and in that case callback is never run.
        if (controllerRef.get() == null || !controllerRef.get().isConnected()) return;
        final DevicePropListener listener = new DevicePropListener() {
            @Override
            public void onDevicePropChanged(final short value) {
                if (controllerRef.get() == null || !controllerRef.get().isConnected()) return;
                // callback is posted after the exposure time plus 100 ms. A "250" label gives 1000
                // / 250 = 4, so the delay is 104 ms.
                if (callback != null) handler.postDelayed(callback, getDelayMillis() + 100);
            }
        };
        // Without -28376 the plain capture gets the same listener, so callback still runs after
        // its reply.
        if (!controllerRef.get().isOperationSupported((short) -28376)) {
            controllerRef.get().capture(listener);
            return;
        }

        final DevicePropListener noop = new DevicePropListener() {
            @Override
            public void onDevicePropChanged(final short value) {
            }
        };
        // Four steps in order: -28376 with 1,1 and with 2,2, then -28375 with 2 and with 1. Only
        // the last step carries listener, so callback is scheduled once, from that reply. The
        // others get a listener that does nothing.
        controllerRef.get().sendTwoParamOperation((short) -28376,
                1,
                1,
                noop,
                true
        );
        controllerRef.get().sendTwoParamOperation((short) -28376,
                2,
                2,
                noop,
                true
        );
        controllerRef.get().sendOperation((short) -28375,
                2,
                noop,
                true
        );
        controllerRef.get().sendOperation((short) -28375,
                1,
                listener,
                true
        );
    }

    @Override
    public void setMirrorUp(final boolean up, final DevicePropListener listener) {
        // up picks Mirror_Up and false picks Mirror_Down, and listener receives the reply.
        // mirrorUpLocked is not updated here; only onLiveViewStarted sets it.
        controllerRef.get()
                .setPropertyValue(up ? CameraProperty.Mirror_Up : CameraProperty.Mirror_Down, listener);
    }

    @Override
    public boolean onPropListChanged(final short property, final ArrayList<Integer> allowed) {
        // Only changes to the image-format list reload the two split lists. The result is false
        // for every property.
        if (property == getImageFormatProp()) {
            rawFormats = loadRawFormats();
            jpegFormats = loadJpegFormats();
        }

        return false;
    }

    @Override
    public Drawable getBatteryIcon(final int id) {
        final Resources resources;
        final int resource;
        // Levels 0, 5, 1, 4 and 2 map to ic_battery_0 through ic_battery_4 in that order. Any
        // other level, 3 included, shows ic_battery_4, the same as 2.
        switch (id) {
            case 0:
                resources = activityRef.get().getResources();
                resource = R.drawable.ic_battery_0;
                break;
            case 1:
                resources = activityRef.get().getResources();
                resource = R.drawable.ic_battery_2;
                break;
            case 2:
                resources = activityRef.get().getResources();
                resource = R.drawable.ic_battery_4;
                break;
            case 5:
                resources = activityRef.get().getResources();
                resource = R.drawable.ic_battery_1;
                break;
            case 4:
                resources = activityRef.get().getResources();
                resource = R.drawable.ic_battery_3;
                break;
            default:
                resources = activityRef.get().getResources();
                resource = R.drawable.ic_battery_4;
                break;
        }
        return resources.getDrawable(resource);
    }

    @Override
    public Drawable getIcon(final short property, final int item) {
        final Drawable icon;
        // The -12000 branch passes the item to imageFormatIcon, so -1 gives a null icon.
        // Focus-mode items become a drawable built from their label, and any other property gets
        // ic_unknown.
        if (property == -12026) {
            icon = driveModeIcon(item);
        } else if (property == -12025) {
            icon = meteringIcon(item);
        } else if (property == -12016) {
            icon = pictureStyleIcon(item);
        } else if (property == -12023) {
            icon = whiteBalanceIcon(item);
        } else if (property == -12000) {
            icon = imageFormatIcon(item);
        } else if (property == getExposureModeProp()) {
            icon = modeIcon(item);
        } else if (property == getFocusModeProp()) {
            final String label = getItemLabel(property, item);
            icon = createLabelDrawable(label);
        } else {
            icon = activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
        }
        return icon;
    }

    @Override
    public ToolbarAdapter createFirstFormatAdapter() {
        // This adapter gets the raw list and createSecondFormatAdapter gets the JPEG list. Each reloads its list
        // first.
        rawFormats = loadRawFormats();
        return new ToolbarAdapter(activityRef.get(), this, hostRef.get(), controllerRef.get(), getImageFormatProp(), rawFormats, true);
    }

    @Override
    public void setFocusPoint(final int from, final int to) {
        // Any reply other than 8193 resends the same from and to with this same listener. The
        // request therefore repeats until a reply of 8193 arrives or the controller is gone.
        controllerRef.get().sendTwoParamOperation((short) -28327, from, to, new DevicePropListener() {
            @Override
            public void onDevicePropChanged(final short offsetValue) {
                if (offsetValue == 8193) return;
                if (controllerRef.get() == null) return;
                controllerRef.get().sendTwoParamOperation((short) -28327, from, to, this, false);
            }
        }, false);
    }

    @Override
    public void handleTouchDown(final MotionEvent event) {
        if (controllerRef.get() == null || !controllerRef.get().isConnected()) return;
        // Without -28376 nothing is sent on touch down, and handleTouchUp then falls back to a
        // plain capture. Otherwise only the opening 1,1 step is sent here, handleTouchUp sends the
        // rest, and awaitEvent(null) follows with no listener.
        if (!controllerRef.get().isOperationSupported((short) -28376)) {
            return;
        }
        Log.d("Lv-Canon", "btnCaptureDown");
        controllerRef.get().sendTwoParamOperation((short) -28376,
                1,
                1,
                null,
                true
        );
        controllerRef.get().awaitEvent(null);
    }

    @Override
    public void moveButton(final ToolbarAdapter rawAdapter, final ToolbarAdapter jpegAdapter) {
        // Moving an entry is handled as a new selection: the current choices of both adapters are
        // written to the camera at once.
        applyFormats(rawAdapter, jpegAdapter);
    }

    @Override
    public void setExposureSim(final boolean visible) {
        showTitledMessage("set exp sim", "" + visible);
        // isExposureSimOn reads this setting back from property -11844.
        controllerRef.get().setPropertyValue(
                visible ? CameraProperty.ExpSim_On : CameraProperty.ExpSim_Off,
                null
        );
    }

    @Override
    public void endTimedExposure() {
        if (!captureHeld) return;
        // On this path the host gets onExposureEnded here and again inside captureSequence.
        hostRef.get().onExposureEnded();
        // The scheduled captureSequence is removed and then run directly, so the closing steps
        // start now and do not run a second time from the timer.
        handler.removeCallbacks(captureSequence);
        pendingCallback = null;
        captureSequence.run();
    }

    @Override
    public ToolbarAdapter createSecondFormatAdapter() {
        jpegFormats = loadJpegFormats();
        return new ToolbarAdapter(activityRef.get(), this, hostRef.get(), controllerRef.get(), getImageFormatProp(), jpegFormats, true);
    }

    @Override
    public void setBracketing(final int from, final int to) {
        showTitledMessage("set bracketing", "0x" + PtpPacket.intToHex(to));
        // Only `to` is written, to the property that getBracketingProp returns.
        controllerRef.get().setDeviceProperty(getBracketingProp(), to, null);
    }

    @Override
    public void handleHoldEnd(final MotionEvent event) {
        // Both checks must pass, or nothing is sent and the capture button stays as it is.
        if (controllerRef.get() == null || !controllerRef.get().isConnected()) return;
        if (!controllerRef.get().isOperationSupported((short) -28376)) return;
        Log.d("Lv-Canon", "btnCaptureHoldStop");
        controllerRef.get().sendOperation((short) -28375,
                2,
                new DevicePropListener() {
                    @Override
                    public void onDevicePropChanged(final short value) {
                    }
                },
                true
        );
        // After 500 ms, -28375 is sent with 1. On any reply other than 8193 it is resent, until
        // 8193 comes or the controller is gone.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (controllerRef.get() == null) return;
                        controllerRef.get().sendOperation((short) -28375,
                                1,
                                new DevicePropListener() {
                                    @Override
                                    public void onDevicePropChanged(final short value) {
                                        if (value == 8193) return;
                                        if (controllerRef.get() == null) return;
                                        controllerRef.get().sendOperation((short) -28375,
                                                1,
                                                this,
                                                true
                                        );
                                    }
                                },
                                true
                        );
                        // The capture button is re-enabled as soon as the first -28375 with 1 is
                        // queued, without waiting for its reply.
                        captureButton.setEnabled(true);
                    }
                },
                500);
    }

    @Override
    public boolean isManualFocusMode(final int item) {
        return item == CameraProperty.AFMode_Manual.value;
    }

    @Override
    public boolean hasFormatChoices(final ToolbarAdapter rawAdapter, final ToolbarAdapter jpegAdapter) {
        // True when both adapters exist and at least one has more than one entry. A null adapter
        // gives false.
        return rawAdapter != null && jpegAdapter != null && (rawAdapter.getItemCount() > 1
                || jpegAdapter.getItemCount() > 1);
    }

    @Override
    public boolean isLiveViewOff(short property, int item) {
        // Only the low byte of item is compared, so items that differ only above the low eight
        // bits give the same answer.
        return property == -11856 && (item & 0xFF) == CameraProperty.EvfOutput_Off.value;
    }

    // Updates the format indicators; returns true when the shown formats changed
    @Override
    public boolean updateFormatIcon() {
        // The property value is the format count, and elements 0 and 1 are the ids, the same
        // layout encodeFormatArray writes. A count of zero or less returns false without touching
        // the views.
        final int count = controllerRef.get().getPropertyValue((short) -12000);
        if (count > 0) {
            final int primary = controllerRef.get().getPropertyElement((short) -12000, 0);
            final int secondary;
            // With one format, secondary is -1 and the second view is cleared below.
            if (count > 1) {
                secondary = controllerRef.get().getPropertyElement((short) -12000, 1);
            } else {
                secondary = -1;
            }
            // setUpViews resets both fields to -1, so the first call after it redraws unless the
            // camera reports exactly those values.
            if (primaryFormat != primary || secondaryFormat != secondary) {
                primaryFormat = primary;
                secondaryFormat = secondary;
                if (count == 0) {
                    secondaryFormatView.setImageDrawable(null);
                    primaryFormatButton.setImageDrawable(imageFormatIcon(CameraProperty.ImageFormat_LFine.value));
                } else if (count == 1) {
                    secondaryFormatView.setImageDrawable(null);
                    primaryFormatButton.setImageDrawable(imageFormatIcon(primary));
                } else {
                    // With two formats, the first view defaults to the raw icon and is replaced
                    // for RawM or RawS. The second view changes only when secondary is one of the
                    // listed JPEG ids; otherwise it keeps its previous drawable. Example: [RawM,
                    // LFine] right after setUpViews differs from (-1, -1), so both views are set
                    // and true is returned, while a second call with the same values returns
                    // false.
                    primaryFormatButton.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_raw_));
                    if (primary == CameraProperty.ImageFormat_Raw.value) {
                        primaryFormatButton.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_raw_));
                    }
                    if (primary == CameraProperty.ImageFormat_RawM.value) {
                        primaryFormatButton.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_mraw_));
                    }
                    if (primary == CameraProperty.ImageFormat_RawS.value) {
                        primaryFormatButton.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_sraw_));
                    }
                    if (secondary == CameraProperty.ImageFormat_LFine.value) {
                        secondaryFormatView.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_lfine_));
                    }
                    if (secondary == CameraProperty.ImageFormat_LNormal.value) {
                        secondaryFormatView.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_lnormal_));
                    }
                    if (secondary == CameraProperty.ImageFormat_MFine.value) {
                        secondaryFormatView.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_mfine_));
                    }
                    if (secondary == CameraProperty.ImageFormat_MNormal.value) {
                        secondaryFormatView.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_mnormal_));
                    }
                    if (secondary == CameraProperty.ImageFormat_SFine.value) {
                        secondaryFormatView.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_sfine_));
                    }
                    if (secondary == CameraProperty.ImageFormat_SNormal.value) {
                        secondaryFormatView.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_snormal_));
                    }
                    if (secondary == CameraProperty.ImageFormat_S1Fine.value) {
                        secondaryFormatView.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_s1fine_));
                    }
                    if (secondary == CameraProperty.ImageFormat_S1Normal.value) {
                        secondaryFormatView.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_s1normal_));
                    }
                    if (secondary == CameraProperty.ImageFormat_S2Fine.value) {
                        secondaryFormatView.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_s2_));
                    }
                    if (secondary == CameraProperty.ImageFormat_S2Normal.value) {
                        secondaryFormatView.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_s2_));
                    }
                    if (secondary == CameraProperty.ImageFormat_S3Fine.value) {
                        secondaryFormatView.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_s3_));
                    }
                    if (secondary == CameraProperty.ImageFormat_S3Normal.value) {
                        secondaryFormatView.setImageDrawable(activityRef.get().getResources().getDrawable(R.drawable.ic_if_s3_));
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleTouchUp(final MotionEvent event) {
        if (controllerRef.get() == null || !controllerRef.get().isConnected()) return;
        // The hold length is measured from the event's own down and up times.
        final long duration = event.getEventTime() - event.getDownTime();
        // Holds under 200 ms are handled as a tap by handleTouchCancel, which sends only -28375 with 1.
        if (duration < 200) {
            handleTouchCancel(event);
            return;
        }
        // Without -28376 a plain capture is taken, and the capture button is not touched.
        if (!controllerRef.get().isOperationSupported((short) -28376)) {
            controllerRef.get().capture(null);
            return;
        }
        // finish sends the final -28375 with 1, whose reply goes to a CallbackForwarder for this
        // presenter, and re-enables the capture button.
        final Runnable finish = () -> {
            if (controllerRef.get() == null) return;
            controllerRef.get().sendOperation((short) -28375,
                    1,
                    new CallbackForwarder(CanonLiveView.this),
                    true
            );
            captureButton.setEnabled(true);
        };
        Log.d("Lv-Canon", "btnCaptureUp");
        // Stays disabled until finish runs.
        captureButton.setEnabled(false);
        // Short holds are padded so each step lands at a fixed time after touch down. For a 300 ms
        // hold the delays are 200, 300 and 450 ms, which puts the steps at 500, 600 and 750 ms
        // after the press.
        if (duration < 500) {
            handler.postDelayed(
                    () -> {
                        if (controllerRef.get() != null)
                            controllerRef.get().sendTwoParamOperation(
                                    (short) -28376,
                                    2,
                                    2,
                                    null,
                                    true
                            );
                    },
                    500 - duration);
            handler.postDelayed(
                    () -> {
                        if (controllerRef.get() != null)
                            controllerRef.get().sendOperation(
                                    (short) -28375,
                                    2,
                                    null,
                                    true
                            );
                    },
                    600 - duration);
            handler.postDelayed(
                    finish,
                    750 - duration);
        } else {
            // Holds of 500 ms or more send 2,2 at once, then -28375 with 2 after 100 ms, then
            // finish after 250 ms.
            controllerRef.get().sendTwoParamOperation((short) -28376,
                    2,
                    2,
                    null,
                    true
            );
            handler.postDelayed(
                    () -> {
                        if (controllerRef.get() != null)
                            controllerRef.get().sendOperation(
                                    (short) -28375,
                                    2,
                                    null,
                                    true
                            );
                    },
                    100);
            handler.postDelayed(
                    finish,
                    250);
        }
    }

    @Override
    public void selectCurrentFormats(final ToolbarAdapter rawAdapter, final ToolbarAdapter jpegAdapter) {
        // total is the format count from the image-format property. Any count other than 1 or 2
        // leaves both adapters as they are.
        final int total = controllerRef.get().getPropertyValue(getImageFormatProp());
        int primary;
        if (total == 1) {

            primary = controllerRef.get().getPropertyElement(getImageFormatProp(), 0);
            // A single format goes to rawAdapter when it is raw and to jpegAdapter otherwise. The
            // other side gets -1.
            if (rawFormats.contains(primary)) {
                rawAdapter.selectId(primary);
                jpegAdapter.selectId(-1);
            } else {
                rawAdapter.selectId(-1);
                jpegAdapter.selectId(primary);
            }
        } else if (total == 2) {

            primary = controllerRef.get().getPropertyElement(getImageFormatProp(), 0);
            final int secondary = controllerRef.get().getPropertyElement(getImageFormatProp(), 1);
            // With two formats, only element 0 is tested against rawFormats. If it is not raw,
            // element 1 goes into rawAdapter without a check.
            if (rawFormats.contains(primary)) {
                rawAdapter.selectId(primary);
                jpegAdapter.selectId(secondary);
            } else {

                rawAdapter.selectId(secondary);
                jpegAdapter.selectId(primary);
            }
        }
    }

    @Override
    public boolean isBulbSelected() {
        // Bulb mode counts even when the shutter value is not Tv_BULB.
        if (isBulbMode()) return true;

        return controllerRef.get().getPropertyValue(getShutterSpeedProp()) == CameraProperty.Tv_BULB.value;
    }

    @Override
    public boolean isApertureMode(int item) {
        // Mode_B counts as an aperture mode here and also as a manual mode in isManualMode.
        return item == CameraProperty.Mode_Av.value || item == CameraProperty.Mode_B.value;
    }

    @Override
    public boolean isLiveViewOn(short property, int item) {
        if (property == -11856) ObjectChecks.logValue(item);
        // The inverse of isLiveViewOff for the same property and low byte.
        return property == -11856 && (item & 0xFF) != CameraProperty.EvfOutput_Off.value;
    }

    @Override
    public short getBracketingProp() {
        return -11815;
    }

    @Override
    public boolean isManualMode(int item) {
        return item == CameraProperty.Mode_M.value || item == CameraProperty.Mode_B.value || item == CameraProperty.Mode_Bulb.value;
    }

    @Override
    public ArrayList<Integer> getBracketingValues() {
        // Can be null when the camera lists no allowed values, and the result is passed on
        // unchanged.
        return controllerRef.get().getAllowedValues((short) -11815);
    }

    @Override
    public boolean isShutterMode(int item) {
        return item == CameraProperty.Mode_Tv.value;
    }

    @Override
    public boolean isColorTempWhiteBalance(int item) {
        return item == CameraProperty.WhiteBalance_ColorTemp.value;
    }

    @Override
    public short getExposureCompProp() {
        return -12028;
    }

    @Override
    public short getShotsLeftProp() {
        return -12005;
    }

    @Override
    public void setLiveViewZoom(int id) {
        // magnification is stored only after the connection check, so a call while disconnected
        // leaves decorateBitmap's crop as it was. id 1 sends 5, id 2 sends 10 and any other id
        // sends 1; only id 2 makes decorateBitmap crop.
        if (controllerRef.get() == null || !controllerRef.get().isConnected()) return;
        magnification = id;
        if (id == 1) {
            controllerRef.get().sendOperation((short) -28328, 5, null, false);
        } else if (id == 2) {
            controllerRef.get().sendOperation((short) -28328, 10, new DevicePropListener() {
                @Override
                public void onDevicePropChanged(short value) {
                    // A reply other than 8193 is printed to standard output, and magnification
                    // stays 2 either way.
                    if (value != 8193) {
                        System.out.println("response not ok");
                    }
                }
            }, false);
        } else {
            controllerRef.get().sendOperation((short) -28328, 1, null, false);
        }
    }

    public Drawable modeIcon(final int item) {
        // Public, unlike the other icon builders; getIcon uses it for the exposure-mode property.
        // Seventeen modes have icons, and any other value gets ic_unknown.
        final Drawable icon;
        final Resources resources;
        final int id;
        if (item == CameraProperty.Mode_M.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_m;
        } else if (item == CameraProperty.Mode_P.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_p;
        } else if (item == CameraProperty.Mode_Tv.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_tv;
        } else if (item == CameraProperty.Mode_Av.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_av;
        } else if (item == CameraProperty.Mode_B.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_b;
        } else if (item == CameraProperty.Mode_Aplus.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_aplus;
        } else if (item == CameraProperty.Mode_SCN.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_scn;
        } else if (item == CameraProperty.Mode_CA.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_ca;
        } else if (item == CameraProperty.Mode_Sport.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_sport;
        } else if (item == CameraProperty.Mode_Landscape.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_landscape;
        } else if (item == CameraProperty.Mode_Night.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_night_portrait;
        } else if (item == CameraProperty.Mode_FlashOff.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_noflash;
        } else if (item == CameraProperty.Mode_Macro.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_macro;
        } else if (item == CameraProperty.Mode_MDEP.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_mdep;
        } else if (item == CameraProperty.Mode_ADEP.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_adep;
        } else if (item == CameraProperty.Mode_Bulb.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_bulb;
        } else if (item == CameraProperty.Mode_Video.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_video;
        } else if (item == CameraProperty.Mode_Food.value) {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_mode_food;
        } else {
            resources = activityRef.get().getResources();
            id = R.drawable.ic_unknown;
        }
        icon = resources.getDrawable(id);
        return icon;
    }

    @Override
    public short getColorTempProp() {
        return -12022;
    }

    @Override
    public int getHeight() {
        return controllerRef.get().getPropertyValue((short) -254);
    }

    @Override
    public ArrayList<Integer> getExposureCompValues() {
        // A fixed list of 31 steps from -5 to +5 in thirds, in ascending order. The camera's
        // allowed list is not read.
        ArrayList<Integer> items = new ArrayList<>();
        items.add(CameraProperty.ExpComp_n5.value);
        items.add(CameraProperty.ExpComp_n4_2by3.value);
        items.add(CameraProperty.ExpComp_n4_1by3.value);
        items.add(CameraProperty.ExpComp_n4.value);
        items.add(CameraProperty.ExpComp_n3_2by3.value);
        items.add(CameraProperty.ExpComp_n3_1by3.value);
        items.add(CameraProperty.ExpComp_n3.value);
        items.add(CameraProperty.ExpComp_n2_2by3.value);
        items.add(CameraProperty.ExpComp_n2_1by3.value);
        items.add(CameraProperty.ExpComp_n2.value);
        items.add(CameraProperty.ExpComp_n1_2by3.value);
        items.add(CameraProperty.ExpComp_n1_1by3.value);
        items.add(CameraProperty.ExpComp_n1.value);
        items.add(CameraProperty.ExpComp_n2by3.value);
        items.add(CameraProperty.ExpComp_n1by3.value);
        items.add(CameraProperty.ExpComp_0.value);
        items.add(CameraProperty.ExpComp_1by3.value);
        items.add(CameraProperty.ExpComp_2by3.value);
        items.add(CameraProperty.ExpComp_1.value);
        items.add(CameraProperty.ExpComp_1_1by3.value);
        items.add(CameraProperty.ExpComp_1_2by3.value);
        items.add(CameraProperty.ExpComp_2.value);
        items.add(CameraProperty.ExpComp_2_1by3.value);
        items.add(CameraProperty.ExpComp_2_2by3.value);
        items.add(CameraProperty.ExpComp_3.value);
        items.add(CameraProperty.ExpComp_3_1by3.value);
        items.add(CameraProperty.ExpComp_3_2by3.value);
        items.add(CameraProperty.ExpComp_4.value);
        items.add(CameraProperty.ExpComp_4_1by3.value);
        items.add(CameraProperty.ExpComp_4_2by3.value);
        items.add(CameraProperty.ExpComp_5.value);

        return items;
    }

    @Override
    public short getWhiteBalanceProp() {
        // getItemLabel and getIcon test -12023 directly for this same property.
        return -12023;
    }

    @Override
    public short getDriveModeProp() {
        // getItemLabel and getIcon test -12026 directly, which routes these items to the
        // drive-mode builders.
        return -12026;
    }

    @Override
    public short getExposureSimProp() {
        return -11844;
    }

    @Override
    public boolean isExposureSimOn() {
        // Without a controller this reports off. Otherwise it compares property -11844, the
        // getExposureSimProp id, with ExpSim_On.
        if (controllerRef.get() == null) return false;
        return controllerRef.get().getPropertyValue((short) -11844) == CameraProperty.ExpSim_On.value;
    }

    @Override
    public short getApertureProp() {
        return -12031;
    }

    // Capture time derived from the shutter speed label: seconds before the quote mark, tenths after it
    @Override
    public int getDelayMillis() {
        if (controllerRef.get() == null || !controllerRef.get().isConnected()) return 0;
        // This is the same property that getShutterSpeedProp returns.
        final int mode = controllerRef.get().getPropertyValue((short) -12030);
        String value = getItemLabel((short) -12030, mode);
        if (value.equals("BULB")) return 0;
        // A disconnected controller and BULB both give 0, and an empty label gives 500.
        if (value.equals("")) return 500;

        // Example: 1"3 splits at index 1 into 1 and 3, giving 1000 + 300 = 1300, and 30" gives
        // 30000 because the empty tail is skipped. A label with no quote, or with the quote first,
        // is parsed whole, so 250 gives 1000 / 250 = 4. A label that does not fit these forms
        // makes Integer.parseInt throw NumberFormatException.
        final int separator = value.indexOf('"');
        if (separator > 0) {
            final String legs = value.substring(0, separator);

            final String fraction = value.substring(separator + 1);
            value = fraction;
            int result = Integer.parseInt(legs) * 1000;
            if (value.length() > 0) {
                result += Integer.parseInt(value) * 100;
            }
            return result;
        } else {
            return 1000 / Integer.parseInt(value);
        }
    }

    @Override
    public short getFocusModeProp() {
        // getIcon draws focus-mode items from their labels through this id. getItemLabel has no
        // branch for it, so those labels come from CameraProperty.byProperty.
        return -12024;
    }

    @Override
    public short getAutoFocusOp() {
        return -28332;
    }

    @Override
    public short getAutoFocusCancelOp() {
        return -28320;
    }

    @Override
    public short getIsoProp() {
        return -12029;
    }

    @Override
    public short getMarginEnd() {
        // Same id that canRecordMovie tests for a positive value.
        return -11838;
    }

    @Override
    public int getShutterMillis() {
        // Same value as getDelayMillis, including 0 for BULB and 500 for an empty label.
        return getDelayMillis();
    }

    @Override
    public short getBatteryLevelProp() {
        return -12015;
    }

    @Override
    public int getFormatListCount() {
        // Two lists, matching createFirstFormatAdapter for raw and createSecondFormatAdapter for
        // JPEG.
        return 2;
    }

    @Override
    public short getMeteringProp() {
        // getItemLabel and getIcon test -12025 directly for this property.
        return -12025;
    }

    @Override
    public short getPictureStyleProp() {
        // getItemLabel and getIcon test -12016 directly for this property.
        return -12016;
    }

    /**
     * Every setter writes the -11829 array as thirteen ints starting with 52, and every getter
     * reads single elements of the stored value. Where both sides are shown, a getter reads
     * element n - 1 when its setter writes index n: setFactor writes index 4 and getFactor reads
     * element 3, and setZoom writes index 5 while getZoom reads element 4.
     */
    class FlashControl implements ToolbarListener {
        /**
         * Set to false when the readiness request gets a reply other than 8193. isFlashReady then
         * reports false until runWhenReady runs again or setUpViews builds a new instance.
         */
        private boolean flashReady = true;


        @Override
        public void setFactor(final int value) {
            // value sits in bits 16 and up of index 4, so 5 becomes 0x00050000. getFactor shifts
            // it back and keeps eight bits, so only 0 to 255 come back unchanged.
            controllerRef.get().setDevicePropertyArray((short) -11829, new int[] {
                            52,
                            0x00011104,
                            4096,
                            0,
                            value << 16,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0,
                            0
                    },
                    null);
        }

        @Override
        public void setFlashMode(final TooltipMode m) {
            // Only M and TTL write anything; a constant without a case here writes nothing.
            switch (m) {
                case M:
                    controllerRef.get().setDevicePropertyArray((short) -11829,
                            new int[]{52, 4356, 264, 0, 0x00010000, 0,
                                    0, 0, 0,
                                    0, 0, 0, 0},
                            null);
                    break;
                case TTL:
                    controllerRef.get().setDevicePropertyArray((short) -11829,
                            new int[]{52, 0x00011104, 256, 0, 0,
                                    0, 0, 0, 0,
                                    0, 0, 0, 0},
                            null);
                    break;
            }
        }

        @Override
        public void setSyncMode(final SyncMode m) {
            // Sync2 and SyncH set 0x00400000 and 0x00800000 in element 4. getSyncMode tests the
            // same masks and treats anything else as Sync1.
            switch (m) {
                case Sync1:
                    controllerRef.get().setDevicePropertyArray((short) -11829,
                            new int[]{52, 4356, 2056, 0, 0,
                                    0, 0, 0, 0,
                                    0, 0, 0, 0},
                            null);
                    break;
                case Sync2:
                    controllerRef.get().setDevicePropertyArray((short) -11829,
                            new int[]{52, 4356, 2056,
                                    0, 0x00400000, 0, 0, 0, 0,
                                    0, 0, 0, 0},
                            null);
                    break;
                case SyncH:
                    controllerRef.get().setDevicePropertyArray((short) -11829,
                            new int[]{52, 4356, 2056,
                                    0, 0x00800000, 0, 0, 0, 0,
                                    0, 0, 0, 0},
                            null);
                    break;
            }
        }

        @Override
        public void runWhenReady(final Runnable runnable) {
            // When disconnected, runnable is never run.
            if (controllerRef.get() == null || !controllerRef.get().isConnected()) return;
            // Reset before each request, so only the latest reply decides isFlashReady.
            flashReady = true;
            final DevicePropListener listener = new DevicePropListener() {
                @Override
                public void onDevicePropChanged(final short value) {
                    if (controllerRef.get() == null || !controllerRef.get().isConnected()) return;
                    // On 8193 the next camera event runs runnable, followed by a second write with
                    // -65274 in index 1. On any other reply flashReady is cleared and runnable
                    // runs at once, so runnable runs once for each reply in both cases.
                    if (value == 8193) {
                        final Runnable closeListener = new Runnable() {
                            @Override
                            public void run() {
                                runnable.run();
                                controllerRef.get().setDevicePropertyArray((short) -11829,
                                        new int[]{52, -65274, 2, 0, 0, 0,
                                                0, 0, 0, 0, 0, 0, 0},
                                        new DevicePropListener() {
                                            @Override
                                            public void onDevicePropChanged(short regValue) {
                                            }
                                        }
                                );
                            }
                        };
                        controllerRef.get().awaitEvent(new DevicePropListener() {
                            @Override
                            public void onDevicePropChanged(short eventValue) {
                                closeListener.run();
                            }
                        });
                    } else {
                        flashReady = false;
                        runnable.run();
                    }
                }
            };
            // The request writes -65278 in index 1, and its reply goes to the listener above.
            controllerRef.get().setDevicePropertyArray((short) -11829,
                    new int[]{52, -65278, 2, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0},
                    listener
            );
        }

        @Override
        public void setFiring(final boolean firing) {
            if (controllerRef.get() == null || !controllerRef.get().isConnected()) return;
            // true writes 1 in element 2; false writes 3.
            if (firing) {
                controllerRef.get().setDevicePropertyArray((short) -11829,
                        new int[]{52, 0x00011104, 1, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0},
                        null);
            } else {
                controllerRef.get().setDevicePropertyArray((short) -11829,
                        new int[]{52, 0x00011104, 3, 0, 0, 0,
                                0, 0, 0, 0, 0, 0, 0},
                        null);
            }
        }

        @Override
        public void setExposureComp(final int comp) {
            // comp fills the top byte of element 4, so 2 becomes 0x02000000; only values up to 255
            // fit.
            controllerRef.get().setDevicePropertyArray((short) -11829,
                    new int[]{52, 4356, 8192, 0, comp << 24, 0,
                            0, 0, 0, 0, 0, 0, 0},
                    null);
        }

        @Override
        public boolean isFiring() {
            // True unless the low four bits of element 1 equal 2.
            return (controllerRef.get().getPropertyElement((short) -11829, 1) & 0xF) != 2;
        }

        @Override
        public int getFactor() {
            return controllerRef.get().getPropertyElement((short) -11829, 3) >>> 16 & 0xFF;
        }

        @Override
        public SyncMode getSyncMode() {
            // Only bits 20 to 23 are tested, so 0x00C00000 or zero both give Sync1.
            final int mask = controllerRef.get().getPropertyElement((short) -11829, 3) & 0x00F00000;
            if (mask == 0x00400000) return SyncMode.Sync2;
            if (mask == 0x00800000) return SyncMode.SyncH;
            return SyncMode.Sync1;
        }

        @Override
        public boolean isFlashReady() {
            if (controllerRef.get() == null || !controllerRef.get().isConnected()) return false;
            if (!flashReady) return false;
            final int value = controllerRef.get().getPropertyElement((short) -11829, 0);
            // Bits 12 to 15 of element 0 must give 4096 (0x1000). For example 0x00011104 gives
            // 0x1000 and passes, as long as flashReady is still true.
            return (value & 0x0000F000) == 4096;
        }

        @Override
        public int getZoom() {
            // Bits 8 to 15 of element 4, so a stored 0x300 reads back as 3.
            return (controllerRef.get().getPropertyElement((short) -11829, 4) >>> 8) & 0xFF;
        }

        @Override
        public int getExposureComp() {
            // The unsigned shift yields the top byte as 0 to 255, so a comp of -1 written by
            // setExposureComp, stored as 0xFF000000, reads back as 255.
            return controllerRef.get().getPropertyElement((short) -11829, 3) >>> 24;
        }

        @Override
        public TooltipMode getFlashMode() {
            final int value = controllerRef.get().getPropertyElement((short) -11829, 0);
            // Bits 16 to 19 of element 0 equal to 1 mean M, and any other value reads as TTL.
            if ((value & 0x000F0000) == 0x00010000) return TooltipMode.M;
            return TooltipMode.TTL;
        }

        @Override
        public void setZoom(final int zoom) {
            // zoom lands in bits 8 and up of element 5, so 3 becomes 768 (0x300).
            controllerRef.get().setDevicePropertyArray((short) -11829,
                    new int[]{52, 4356, 1024, 0, 0, zoom << 8,
                            0, 0, 0,
                            0, 0, 0, 0},
                    null);
        }
    }
}
