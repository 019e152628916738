/*
 * Drives a camera through PtpManager from a toolbar UI. The constructor requests property
 * descriptors and hides or disables controls whose request fails. Label and icon helpers turn
 * property values into text and drawables for the host. onPropListChanged and onPropValueChanged
 * react to camera events and update shared state such as exposureIndicator, useNewFormat,
 * zoomIndex and recording. Release paths (takePicture, handleTouchUp,
 * handleHoldStart/handleHoldEnd, startTimedExposure/endTimedExposure) send operations, then
 * register SessionStateListeners that re-register from onStopped while the session is open and
 * clear busy from onStarted. Some calls must come in order: handleHoldStart sets captureStartTime
 * before handleHoldEnd reads it, and startTimedExposure saves the shutter that finishCapture
 * restores.
 */
package app.camera.control;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import app.resources.ObjectChecks;
import camera.settings.CameraSetting;
import app.exif.tiff.PtpPacket;
import app.exif.tiff.TiffReader;

import app.camera.core.R;

import com.ralrovik.ptpandroid.DevicePropListener;
import com.ralrovik.ptpandroid.PtpManager;
import com.ralrovik.ptpandroid.SessionStateListener;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Camera control panel: exposure settings, live view, movie recording and capture.
 */
public class ExposureController extends ToolbarPresenter {
	/**
	 * Completion for the running timed exposure. startTimedExposure sets it, endTimedExposure
	 * nulls it, and finishCapture's listener reads it once the shutter is restored.
	 */
	protected Runnable onComplete;
	protected ImageButton captureButton;
	protected Button movieRecButton;
	/**
	 * Signed offset taken from the low byte of -11855 events. applyExposureIndicator shifts the
	 * ISO by it and decorateBitmap brightens or darkens the preview by it. The constructor and
	 * every exposure-mode event reset it to 0.
	 */
	private int exposureIndicator;
	private boolean bracketingSupported;
	/**
	 * Width and height parsed from the first 20483 option and returned by getWidth and getHeight.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Last 20484 choice drawn on formatButton. updateFormatIcon redraws only when the camera's
	 * choice differs from it.
	 */
	private int compressionValue;
	/**
	 * Set true when a release or movie operation is sent. The matching listener's onStarted, or
	 * the delayed movie-start runnable, sets it false again. isBusy reports it.
	 */
	protected boolean busy;
	/**
	 * True while a bulb or timed exposure is open. handleTouchUp and handleHoldEnd then end the
	 * exposure instead of starting a capture, and endTimedExposure returns early when it is false.
	 */
	protected boolean bulbMode;
	/**
	 * Loaded from and saved to shared preferences. decorateBitmap only alters the preview when it
	 * is true.
	 */
	private boolean simulateExposure;
	/**
	 * Shutter choice that startTimedExposure saves before writing -1. finishCapture writes it
	 * back.
	 */
	protected int savedShutter;
	private SharedPreferences prefs;
	/**
	 * Picks which table labels and draws the 20484 values: the thirteen-entry imageFormatNew* pair
	 * when true, the seven-entry imageFormat* pair when false.
	 */
	private boolean useNewFormat;
	private ImageButton formatButton;
	/**
	 * Index into the 20488 option list that the zoom buttons step through.
	 */
	private int zoomIndex;
	private boolean liveViewZoomSupported;
	/**
	 * Created anew by showCaptureTooltip on each counted hold. handleHoldEnd uses isRunning to
	 * tell a counted hold from a plain release.
	 */
	RepeatingTimer tooltipTimer;
	long captureStartTime;
	/**
	 * Set true 500 ms after the movie-start operation is sent. It goes false in
	 * stopMovieRecording, or when a -12124 event reports 0 during recording.
	 */
	private boolean recording;
	private boolean recTimeUnknown;
	// ends a timed exposure and restores the previous shutter speed
	private Runnable finishCapture = new Runnable() {
		@Override
		public void run() {
			// Cleared first so a later touch-up or hold-end starts a new capture instead of ending
			// this exposure again.
			bulbMode = false;
			hostRef.get().onExposureEnded();
			// Writes 0,0 to the same property that handleTouchUp and handleHoldEnd use to
			// end a bulb exposure.
			controllerRef.get().sendTwoParamOperation((short) -28148, 0, 0, null, false);
			// Restores the shutter only after the manager reports the device has started.
			// onStopped re-registers the listener while the session stays open, so the restore
			// waits for that report.
			final SessionStateListener l = new SessionStateListener() {
				@Override
				public void onStarted() {
					WeakReference<PtpManager> ref = controllerRef;
					if (ref != null && ref.get().isSessionOpen()) {
						// Re-enables the buttons that startTimedExposure disabled, and clears
						// busy, but only while the session is open.
						captureButton.setEnabled(true);
						movieRecButton.setEnabled(true);
						busy = false;
						// Puts back the value saved by startTimedExposure, replacing the -1 it wrote.
						controllerRef.get().widgetSetChoice(getShutterSpeedProp(), savedShutter, null);
						// Read once into a local. endTimedExposure() nulls onComplete before running this
						// Runnable, so an aborted exposure skips the callback.
						Runnable done = onComplete;
						if (done != null) {
							done.run();
						}
					}
				}

				@Override
				public void onStopped() {
					if (controllerRef.get() != null && controllerRef.get().isSessionOpen()) {
						controllerRef.get().requestDeviceCallback(this);
					}
				}
			};
			// Registration happens at once. The actual restore and the completion run later, from
			// onStarted.
			controllerRef.get().requestDeviceCallback(l);
		}
	};

	public ExposureController(Activity activity, ToolbarHost host, PtpManager manager) {
		super(activity, host, manager);
		// The preference read below defaults to true, so exposure simulation starts on until
		// setExposureSim stores false.
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		simulateExposure = prefs.getBoolean("nikon_expsim", true);

		setUpViews();
		// Sends -28478 with a 0 argument, and only when the camera lists that operation as
		// supported.
		if (manager.isOperationSupported((short) -28478)) {
			manager.sendOperation((short) -28478, 0, null, false);
		}
		// Each descriptor request with a listener gets a status back. Any status other than 8193
		// is handled as unsupported: a message is shown and, for some properties, the matching
		// wheel or lines are hidden.
		manager.requestPropDescriptor((short) 20495, status -> {
			if (status != 8193) {
				showMessage("Iso_Not_Supported");
				activity.findViewById(R.id.line_above_iso).setVisibility(View.GONE);
				activity.findViewById(R.id.line_below_iso).setVisibility(View.GONE);
				activity.findViewById(R.id.wv_iso).setVisibility(View.INVISIBLE);
			}
		});

		manager.requestPropDescriptor((short) -12032, status -> {
			if (status != 8193) {
				showMessage("Exptime_Not_Supported");
			}
		});
		manager.requestPropDescriptor((short) 20487, status -> {
			if (status != 8193) {
				showMessage("Aperture_Not_Supported");
			}
		});
		// A null listener means a failed request for this property goes unreported.
		// onPropListChanged still reacts if its option list arrives.
		manager.requestPropDescriptor((short) 20481, null);
		manager.requestPropDescriptor((short) 20485, status -> {
			if (status != 8193) {
				showMessage("Wb_Not_Supported");
				activity.findViewById(R.id.wv_colortemp).setVisibility(View.INVISIBLE);
				activity.findViewById(R.id.line_above_colortemp).setVisibility(View.INVISIBLE);
				activity.findViewById(R.id.line_below_colortemp).setVisibility(View.INVISIBLE);
			}
		});
		manager.requestPropDescriptor((short) 20496, status -> {
			if (status != 8193) {
				showMessage("Expcomp_Not_Supported");
			}
		});
		manager.requestPropDescriptor((short) 20494, null);
		manager.requestPropDescriptor((short) -11791, status -> {
			if (status != 8193) {
				showMessage("AvailShots_Not_Supported");
			}
		});
		manager.requestPropDescriptor((short) 20491, status -> {
			if (status != 8193) {
				showMessage("Metering_Not_Supported");
			}
		});
		manager.requestPropDescriptor((short) 20499, status -> {
			if (status != 8193) {
				showMessage("Drivemode_Not_Supported");
			}
		});
		manager.requestPropDescriptor((short) -11776, status -> {
			if (status != 8193) {
				showMessage("Picstyle_Not_Supported");
			}
		});
		manager.requestPropDescriptor((short) -12258, status -> {
			if (status != 8193) {
				showMessage("Colortemp_Not_Supported");
			}
		});
		// onPropListChanged sets the real value once the 20484 option list arrives.
		useNewFormat = false;
		manager.requestPropDescriptor((short) 20484, null);
		manager.requestPropDescriptor((short) 20483, null);
		manager.requestPropDescriptor((short) 20490, null);
		// Assumed true until the -12095 callback reports otherwise; getBracketingValues and isBracketingSupported read
		// it.
		bracketingSupported = true;
		manager.requestPropDescriptor((short) -12096, null);
		manager.requestPropDescriptor((short) -12202, null);

		manager.requestPropDescriptor((short) -12095, status -> {
			if (status != 8193) {
				showMessage("Bracketing_Not_Supported");
				bracketingSupported = false;
			}
		});

		// While true, canRecordMovie also requires property -11866 to equal 1. A failed descriptor
		// request clears it, and any -11866 event in onPropValueChanged sets it again.
		recTimeUnknown = true;
		// On failure recTimeUnknown becomes false, so canRecordMovie no longer checks -11866. The
		// record button, dot and time view are then shown or removed by that result. The dot stays
		// invisible but keeps its layout space when recording is possible.
		manager.requestPropDescriptor((short) -11866, status -> {
			if (status != 8193) {
                View view = activity.findViewById(R.id.tv_rectime);
                View dot = activity.findViewById(R.id.red_dot);
				recTimeUnknown = false;
				if (canRecordMovie()) {
					movieRecButton.setVisibility(View.VISIBLE);
					dot.setVisibility(View.INVISIBLE);
					view.setVisibility(View.VISIBLE);
				} else {
					movieRecButton.setVisibility(View.GONE);
					dot.setVisibility(View.GONE);
					view.setVisibility(View.GONE);
				}
			}
		});
		// Fixed starting choices written without waiting for acknowledgement.
		manager.widgetSetChoice((short) -12168, 1, null);
		manager.requestPropDescriptor((short) 20488, null);
		manager.requestPropDescriptor((short) -11855, null);
		// Writes 1 only when a subclass overrides isNightSceneEnabled to return true. This class
		// always writes 0.
		manager.widgetSetChoice((short) -12021, isNightSceneEnabled() ? 1 : 0, null);
		// 1 is the value setBracketing and onPropValueChanged write to 20504 when bracketing is
		// off.
		manager.widgetSetChoice((short) 20504, 1, null);
		// Exposure compensation reset to 0. The status handler is empty, so a refusal is ignored.
		manager.widgetSetChoice(getExposureCompProp(), 0, status -> {
		});
		exposureIndicator = 0;
	}

	/**
	 * Builds a 4x5 colour matrix that scales red, green and blue by contrast and adds brightness
	 * to each, leaving alpha unchanged. It draws src through it into a new bitmap of the same size
	 * and config. Example: contrast 1.3 and brightness 15 turn a channel value of 100 into 145. If
	 * anything throws, src is returned untouched.
	 */
	private static Bitmap adjustBrightness(Bitmap src, float contrast, float brightness) {
		try {
			float[] conArray = new float[]{
						contrast, 0, 0, 0, brightness,
						0, contrast, 0, 0, brightness,
						0, 0, contrast, 0, brightness,
						0, 0, 0, 1, 0
				};
			ColorMatrix cmMatrix = new ColorMatrix(conArray);
			Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
					src.getConfig());
			Canvas c = new Canvas(result);
			Paint paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(cmMatrix));
			c.drawBitmap(src, 0, 0, paint);
			return result;
		} catch (Exception e) {
			return src;
		}
	}

	// shifts the ISO by half the exposure indicator, capped at ISO 6400
	private void applyExposureIndicator() {
		if (!controllerRef.get().isSessionOpen()) {
			return;
		}
		// Acts only in auto ISO with a nonzero indicator. The session check above runs first, so a
		// closed session never touches the lists.
		if (exposureIndicator != 0 && isAutoIso()) {
			short currentIso = getIsoProp();
			ArrayList<Integer> isoList = controllerRef.get().getPropList(currentIso);
			if (isoList == null) {
				return;
			}
			// Position of the current ISO value in the option list. -1 when the value is not
			// listed, and then the block below is skipped.
			int selected = isoList.indexOf(controllerRef.get().getPropChoiceIndex(getIsoProp()));
			// If 6400 is not among the options, the cap becomes the last entry.
			int maxIndex = isoList.indexOf(6400);
			if (maxIndex < 0) {
				maxIndex = isoList.size() - 1;
			}
			if (selected >= 0) {
				// Integer division truncates toward zero. Example: selected 8 with indicator 5
				// gives 8 - 2 = 6, and indicator -3 gives 8 - (-1) = 9.
				int desired = selected - exposureIndicator / 2;
				// The floor is index 1, so index 0 is never written.
				if (desired <= 0) {
					desired = 1;
				}
				if (desired > maxIndex) {
					desired = maxIndex;
				}
				// Writes only when the clamped index moved, which avoids sending a choice the
				// camera already has.
				if (desired != selected) {
					int newIso = isoList.get(desired);
					controllerRef.get().widgetSetChoice(currentIso, newIso, null);
				}
			}
		}
	}

	private void showCaptureTooltip() {
		// The tooltip is rebuilt and shown on every tick, so its text follows the elapsed hold
		// time.
		tooltipTimer = new RepeatingTimer(100L) {
			@Override
			public void onTick(long timeMs) {
				View anchor = activityRef.get().findViewById(R.id.btn_capture);
				// Uncapped here; handleHoldEnd caps what is sent at 10.
				long projectedCaptures = (timeMs / 750L) + 1L;
				Context context = activityRef.get();
				Tooltip.Builder builder = new Tooltip.Builder();
				builder.anchor(anchor, Tooltip.Gravity.LEFT);
				Tooltip.ClosePolicy policy = new Tooltip.ClosePolicy();
				policy.insidePolicy(true, false);
				policy.outsidePolicy(true, false);
				builder.closePolicy(policy, 500L);
				builder.activateDelay(0L);
				builder.showDelay(0L);
				builder.text("" + projectedCaptures);
				builder.maxWidth(200);
				builder.withArrow(true);
				builder.withOverlay(false);
				builder.withStyleId(R.style.ToolTipLayoutCustomStyle);
				builder.build();
				Tooltip.make(context, builder).show();
			}
		};
		tooltipTimer.start();
	}

	// Formats an aperture given in hundredths, e.g. 280 -> 2.8;
	// values from 10 upwards lose a trailing ".0".
	private String formatAperture(int fNumber) {
		double fNum = fNumber;
		String fApt = "" + (fNum / 100);
		// Example: 280 gives "2.8", 1100 gives "11.0", which is trimmed to "11", and 400 stays
		// "4.0" because it is below 1000.
		if (fNumber >= 1000) {
			if (fApt.endsWith(".0")) {
				fApt = fApt.substring(0, fApt.length() - 2);
			}
		}
		return fApt;
	}

	/**
	 * Unknown drive modes get an empty label, whereas driveModeIcon reports them.
	 */
	private String driveModeLabel(int mode) {
		if (mode == CameraSetting.DriveMode_Single.value) {
			return activityRef.get().getString(StringResources.dm_single);
		}
		if (mode == CameraSetting.DriveMode_ContH.value) {
			return activityRef.get().getString(StringResources.dm_contH);
		}
		if (mode == CameraSetting.DriveMode_ContL.value) {
			return activityRef.get().getString(StringResources.dm_contL);
		}
		if (mode == CameraSetting.DriveMode_Selftimer.value) {
			return activityRef.get().getString(StringResources.dm_timer);
		}
		if (mode == CameraSetting.DriveMode_Remote.value) {
			return activityRef.get().getString(StringResources.dm_remote);
		}
		if (mode == CameraSetting.DriveMode_DelayedRemote.value) {
			return activityRef.get().getString(StringResources.dm_delayed);
		}
		if (mode == CameraSetting.DriveMode_Quiet.value) {
			return activityRef.get().getString(StringResources.dm_quiet);
		}
		if (mode == CameraSetting.DriveMode_MirrorUp.value) {
			return activityRef.get().getString(StringResources.dm_mup);
		}
		if (mode == CameraSetting.DriveMode_QuietCont.value) {
			return activityRef.get().getString(StringResources.dm_quiet_cont);
		}
		return "";
	}

	private Drawable driveModeIcon(int mode) {
		if (mode == CameraSetting.DriveMode_Single.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_nikon_single);
		}
		if (mode == CameraSetting.DriveMode_ContH.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_nikon_h);
		}
		if (mode == CameraSetting.DriveMode_ContL.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_nikon_l);
		}
		if (mode == CameraSetting.DriveMode_Selftimer.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_timer);
		}
		if (mode == CameraSetting.DriveMode_Remote.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_nikon_remote);
		}
		if (mode == CameraSetting.DriveMode_DelayedRemote.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_nikon_remote_2s);
		}
		if (mode == CameraSetting.DriveMode_Quiet.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_nikon_quiet);
		}
		if (mode == CameraSetting.DriveMode_MirrorUp.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_nikon_mup);
		}
		if (mode == CameraSetting.DriveMode_QuietCont.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_dm_nikon_qc);
		}
		// Passes a message naming the mode to ObjectChecks.requireValid, then falls back to the
		// ic_unknown drawable.
		ObjectChecks.requireValid("Unknown Drivemode: " + mode);
		return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
	}

	// Whole stops (value in thousandths) are shown as a number, anything else as a dot.
	private String formatExposureComp(int exposureComp) {
		// Examples: 2000 gives "2", -1000 gives "-1", 0 gives "0", and 1333 or -666 give ".".
		if (exposureComp % 1000 == 0) {
			return "" + (exposureComp / 1000);
		}
		return ".";
	}

	/**
	 * Older seven-value format table, used when useNewFormat is false. imageFormatNewLabel adds
	 * starred variants.
	 */
	private String imageFormatLabel(int format) {
		if (format == CameraSetting.ImageFormat_Basic.value) {
			return "Basic";
		}
		if (format == CameraSetting.ImageFormat_Normal.value) {
			return "Normal";
		}
		if (format == CameraSetting.ImageFormat_Fine.value) {
			return "Fine";
		}
		if (format == CameraSetting.ImageFormat_Raw.value) {
			return "Raw";
		}
		if (format == CameraSetting.ImageFormat_RawBasic.value) {
			return "Raw+Basic";
		}
		if (format == CameraSetting.ImageFormat_RawNormal.value) {
			return "Raw+Normal";
		}
		if (format == CameraSetting.ImageFormat_RawFine.value) {
			return "Raw+Fine";
		}
		return "";
	}

	private Drawable imageFormatIcon(int format) {
		if (format == CameraSetting.ImageFormat_Basic.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_basic);
		}
		if (format == CameraSetting.ImageFormat_Normal.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_normal);
		}
		if (format == CameraSetting.ImageFormat_Fine.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_fine);
		}
		if (format == CameraSetting.ImageFormat_Raw.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_raw);
		}
		if (format == CameraSetting.ImageFormat_RawBasic.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_raw_basic);
		}
		if (format == CameraSetting.ImageFormat_RawNormal.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_raw_normal);
		}
		if (format == CameraSetting.ImageFormat_RawFine.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_raw_fine);
		}
		return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
	}

	/**
	 * Only L, M and S have icons. Any other size value gets ic_unknown.
	 */
	private Drawable imageSizeIcon(int size) {
		if (size == CameraSetting.ImageSize_L.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_size_l);
		}
		if (size == CameraSetting.ImageSize_M.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_size_m);
		}
		if (size == CameraSetting.ImageSize_S.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_size_s);
		}
		return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
	}

	private String meteringLabel(int metering) {
		if (metering == CameraSetting.Metering_CenterWeighted.value) {
			return activityRef.get().getString(StringResources.mt_center);
		}
		if (metering == CameraSetting.Metering_Matrix.value) {
			return activityRef.get().getString(StringResources.mt_matrix);
		}
		if (metering == CameraSetting.Metering_Spot.value) {
			return activityRef.get().getString(StringResources.mt_spot);
		}
		if (metering == CameraSetting.Metering_HighlightWeighted.value) {
			return activityRef.get().getString(StringResources.mt_hwm);
		}
		return "";
	}

	private Drawable meteringIcon(int metering) {
		if (metering == CameraSetting.Metering_CenterWeighted.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.metering_nikon_2);
		}
		if (metering == CameraSetting.Metering_Matrix.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.metering_nikon_3);
		}
		if (metering == CameraSetting.Metering_Spot.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.metering_nikon_4);
		}
		if (metering == CameraSetting.Metering_HighlightWeighted.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_metering_nikon_hwm);
		}
		return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
	}

	private String imageFormatNewLabel(int value) {
		if (value == CameraSetting.ImageFormatNew_Basic.value) {
			return "Basic";
		}
		if (value == CameraSetting.ImageFormatNew_BasicStar.value) {
			return "Basic*";
		}
		if (value == CameraSetting.ImageFormatNew_Normal.value) {
			return "Normal";
		}
		if (value == CameraSetting.ImageFormatNew_NormalStar.value) {
			return "Normal*";
		}
		if (value == CameraSetting.ImageFormatNew_Fine.value) {
			return "Fine";
		}
		if (value == CameraSetting.ImageFormatNew_FineStar.value) {
			return "Fine*";
		}
		if (value == CameraSetting.ImageFormatNew_Raw.value) {
			return "Raw";
		}
		if (value == CameraSetting.ImageFormatNew_RawBasic.value) {
			return "Raw+Basic";
		}
		if (value == CameraSetting.ImageFormatNew_RawBasicStar.value) {
			return "Raw+Basic*";
		}
		if (value == CameraSetting.ImageFormatNew_RawNormal.value) {
			return "Raw+Normal";
		}
		if (value == CameraSetting.ImageFormatNew_RawNormalStar.value) {
			return "Raw+Normal*";
		}
		if (value == CameraSetting.ImageFormatNew_RawFine.value) {
			return "Raw+Fine";
		}
		if (value == CameraSetting.ImageFormatNew_RawFineStar.value) {
			return "Raw+Fine*";
		}
		return "";
	}

	private Drawable imageFormatNewIcon(int value) {
		if (value == CameraSetting.ImageFormatNew_Basic.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_basic);
		}
		if (value == CameraSetting.ImageFormatNew_BasicStar.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_basic_star);
		}
		if (value == CameraSetting.ImageFormatNew_Normal.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_normal);
		}
		if (value == CameraSetting.ImageFormatNew_NormalStar.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_normal_star);
		}
		if (value == CameraSetting.ImageFormatNew_Fine.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_fine);
		}
		if (value == CameraSetting.ImageFormatNew_FineStar.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_fine_star);
		}
		if (value == CameraSetting.ImageFormatNew_Raw.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_raw);
		}
		if (value == CameraSetting.ImageFormatNew_RawBasic.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_raw_basic);
		}
		if (value == CameraSetting.ImageFormatNew_RawBasicStar.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_raw_basic_star);
		}
		if (value == CameraSetting.ImageFormatNew_RawNormal.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_raw_normal);
		}
		if (value == CameraSetting.ImageFormatNew_RawNormalStar.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_raw_normal_star);
		}
		if (value == CameraSetting.ImageFormatNew_RawFine.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_raw_fine);
		}
		if (value == CameraSetting.ImageFormatNew_RawFineStar.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_if_raw_fine_star);
		}
		return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
	}

	private String pictureStyleLabel(int pictureStyle) {
		if (pictureStyle == CameraSetting.PictureStyle_Standard.value) {
			return activityRef.get().getString(StringResources.ps_s);
		}
		if (pictureStyle == CameraSetting.PictureStyle_Neutral.value) {
			return activityRef.get().getString(StringResources.ps_n);
		}
		if (pictureStyle == CameraSetting.PictureStyle_Vivid.value) {
			return activityRef.get().getString(StringResources.ps_v);
		}
		if (pictureStyle == CameraSetting.PictureStyle_Monochrome.value) {
			return activityRef.get().getString(StringResources.ps_m);
		}
		if (pictureStyle == CameraSetting.PictureStyle_Portrait.value) {
			return activityRef.get().getString(StringResources.ps_p);
		}
		if (pictureStyle == CameraSetting.PictureStyle_Landscape.value) {
			return activityRef.get().getString(StringResources.ps_l);
		}
		if (pictureStyle == CameraSetting.PictureStyle_Flat.value) {
			return activityRef.get().getString(StringResources.ps_fl);
		}
		if (pictureStyle == CameraSetting.PictureStyle_Auto.value) {
			return activityRef.get().getString(StringResources.ps_a);
		}
		return "";
	}

	/**
	 * Besides the eight named styles, numbered styles 1 to 9 also get their own icons. Anything
	 * else gets ic_unknown.
	 */
	private Drawable pictureStyleIcon(int pictureStyle) {
		if (pictureStyle == CameraSetting.PictureStyle_Standard.value) {
			return activityRef.get().getResources()
					.getDrawable(R.drawable.ic_picstyle_nikon_sd);
		}
		if (pictureStyle == CameraSetting.PictureStyle_Neutral.value) {
			return activityRef.get().getResources()
					.getDrawable(R.drawable.ic_picstyle_nikon_nl);
		}
		if (pictureStyle == CameraSetting.PictureStyle_Vivid.value) {
			return activityRef.get().getResources()
					.getDrawable(R.drawable.ic_picstyle_nikon_vi);
		}
		if (pictureStyle == CameraSetting.PictureStyle_Monochrome.value) {
			return activityRef.get().getResources()
					.getDrawable(R.drawable.ic_picstyle_nikon_mc);
		}
		if (pictureStyle == CameraSetting.PictureStyle_Portrait.value) {
			return activityRef.get().getResources()
					.getDrawable(R.drawable.ic_picstyle_nikon_pt);
		}
		if (pictureStyle == CameraSetting.PictureStyle_Landscape.value) {
			return activityRef.get().getResources()
					.getDrawable(R.drawable.ic_picstyle_nikon_ls);
		}
		if (pictureStyle == CameraSetting.PictureStyle_Flat.value) {
			return activityRef.get().getResources()
					.getDrawable(R.drawable.ic_picstyle_nikon_fl);
		}

		if (pictureStyle == CameraSetting.PictureStyle_Auto.value) {
			return activityRef.get().getResources()
					.getDrawable(R.drawable.ic_picstyle_nikon_a);
		}
		if (pictureStyle == CameraSetting.PictureStyle_1.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_picstyle_nikon_1);
		}
		if (pictureStyle == CameraSetting.PictureStyle_2.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_picstyle_nikon_2);
		}
		if (pictureStyle == CameraSetting.PictureStyle_3.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_picstyle_nikon_3);
		}
		if (pictureStyle == CameraSetting.PictureStyle_4.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_picstyle_nikon_4);
		}
		if (pictureStyle == CameraSetting.PictureStyle_5.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_picstyle_nikon_5);
		}
		if (pictureStyle == CameraSetting.PictureStyle_6.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_picstyle_nikon_6);
		}
		if (pictureStyle == CameraSetting.PictureStyle_7.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_picstyle_nikon_7);
		}
		if (pictureStyle == CameraSetting.PictureStyle_8.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_picstyle_nikon_8);
		}
		if (pictureStyle == CameraSetting.PictureStyle_9.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_picstyle_nikon_9);
		}
		return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
	}

	// Formats a shutter speed packed as (numerator << 16) | denominator:
	// fractions of a second show the rounded denominator, longer times the
	// seconds followed by a quote sign.
	private String formatShutterSpeed(int shutter) {
		if (shutter == -3) {
			return "Time";
		}
		if (shutter == -1) {
			return "Bulb";
		}
		// The mask takes the high 16 bits as numerator and the low 16 bits as denominator.
		int num = (shutter & 0xffff0000) >> 16;
		int den = shutter & 0xffff;
		String baseTime = "";
		double time = (double) num / (double) den;
		if (den > num) {
			// For fractions the result is the denominator rounded to tenths. Example: 10/13 s
			// gives time ≈ 0.769, and 10 / 0.769 = 13 gives "1.3". 1/4000 s gives "4000". 13/10 s
			// takes the else branch and gives 1.3 followed by the quote sign.
			time = Math.round(10 / time);
			baseTime = "" + (time / 10);
			if (baseTime.endsWith(".0")) {
				baseTime = baseTime.substring(0, baseTime.length() - 2);
			}
		} else {
			baseTime = time + "\"";
		}
		return baseTime;
	}

	private String whiteBalanceLabel(int whiteBalance) {
		if (whiteBalance == CameraSetting.WhiteBalance_Auto.value) {
			return activityRef.get().getString(StringResources.wb_auto);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Sunny.value) {
			return activityRef.get().getString(StringResources.wb_sunny);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Fluorescent.value) {
			return activityRef.get().getString(StringResources.wb_fluorescent);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Incandescent.value) {
			return activityRef.get().getString(StringResources.wb_incandescent);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Flash.value) {
			return activityRef.get().getString(StringResources.wb_flash);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Cloudy.value) {
			return activityRef.get().getString(StringResources.wb_cloudy);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Shade.value) {
			return activityRef.get().getString(StringResources.wb_Shade);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Kelvin.value) {
			return activityRef.get().getString(StringResources.wb_kelvin);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Preset.value) {
			return activityRef.get().getString(StringResources.wb_preset);
		}
		return "";
	}

	private Drawable whiteBalanceIcon(int whiteBalance) {
		if (whiteBalance == CameraSetting.WhiteBalance_Auto.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_awb);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Sunny.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_sunny);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Fluorescent.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_iridescent);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Incandescent.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_incandescent);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Flash.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_flash);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Cloudy.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_cloudy);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Shade.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_shadow);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Kelvin.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_k);
		}
		if (whiteBalance == CameraSetting.WhiteBalance_Preset.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_wb_pre);
		}
		return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
	}

	/**
	 * The getters below return fixed property and operation codes. The same codes appear as
	 * literals elsewhere in this class, so a change here must be matched there.
	 */
	@Override
	public short getPictureStyleProp() {
		return -11776;
	}

	@Override
	public short getExposureModeProp() {
		return 20494;
	}

	@Override
	public int getWidth() {
		return imageWidth;
	}

	@Override
	public int getHeight() {
		return imageHeight;
	}

	@Override
	public short getShutterSpeedProp() {
		return -12032;
	}

	@Override
	public short getWhiteBalanceProp() {
		return 20485;
	}

	@Override
	public boolean isAnimated() {
		return true;
	}

	@Override
	public boolean isDraggable() {
		return true;
	}

	@Override
	public boolean isTouchFocusSupported() {
		// Checks the same operation, -28155, that setFocusPoint sends.
		return this.controllerRef.get().isOperationSupported((short) -28155);
	}

	@Override
	public boolean isAutoIso() {
		// Also counts as auto when the host's selected ISO is -1, the value shown as "A".
		return super.isAutoIso() || hostRef.get().getSelectedIso() == -1;
	}

	@Override
	public boolean isBracketingSupported() {
		return bracketingSupported;
	}

	@Override
	public boolean hasBulbShutter() {
		// True only when the shutter options include -1, the value formatShutterSpeed shows as
		// "Bulb".
		final ArrayList<Integer> values = this.controllerRef.get()
				.getPropList(getShutterSpeedProp());
		return ((values != null && values.contains(-1)));
	}

	@Override
	public boolean isBulbSupported() {
		// -28148 is the operation used with (0, 0) to end a bulb or timed exposure.
		return controllerRef.get().isOperationSupported((short) -28148);
	}

	@Override
	public boolean isMovieRecording() {
		return recording;
	}

	@Override
	public boolean canRecordMovie() {
		// Needs -28150, the operation startMovieRecording sends, and isReadOnlySession. While
		// recTimeUnknown holds it also needs -11866 to equal 1.
		return this.controllerRef.get().isOperationSupported((short) -28150) &&
				this.controllerRef.get().isReadOnlySession() &&
				(!recTimeUnknown ||
						this.controllerRef.get().getPropChoiceIndex((short) -11866) == 1);
	}

	@Override
	public boolean isBusy() {
		return busy;
	}

	@Override
	public boolean isManualFocusSupported() {
		return this.controllerRef.get().isOperationSupported((short) -28156);
	}

	@Override
	public boolean isLiveViewZoomSupported() {
		return liveViewZoomSupported;
	}

	/**
	 * A status other than 8193 clears liveViewZoomSupported; the host is told either way.
	 */
	@Override
	public void onLiveViewStarted() {
		// 0 is the value setLiveViewZoom writes for any zoom other than 1 or 2.
		this.controllerRef.get().widgetSetChoice((short) -11869, 0,
				status -> {
					if (status != 8193) {
						liveViewZoomSupported = false;
					}
					hostRef.get().onLiveViewSetUp();
				});
	}

	/**
	 * compressionValue -1 makes the next updateFormatIcon refresh the icon unless the camera reports -1.
	 * The 6000x4000 size holds until onPropListChanged parses the option.
	 */
	@Override
	public void setUpViews() {
		movieRecButton = (Button) activityRef.get().findViewById(R.id.btn_movie_rec);
		captureButton = (ImageButton) activityRef.get().findViewById(R.id.btn_capture);
		formatButton = (ImageButton) activityRef.get().findViewById(R.id.iv_format1);
		imageWidth = 6000;
		imageHeight = 4000;
		compressionValue = -1;
		liveViewZoomSupported = true;
		zoomIndex = 0;
		this.controllerRef.get().requestPropDescriptor((short) 20488,
				null);
		Button zoomTeleButton = (Button) activityRef.get().findViewById(R.id.btn_zoom_t);
		// Clears any touch listener so only click handling drives zoom.
		zoomTeleButton.setOnTouchListener(null);
		zoomTeleButton.setOnClickListener(view -> {
			ArrayList<Integer> zoomRange = controllerRef.get().getPropList
					((short) 20488);
			if (zoomRange == null) {
				return;
			}
			// Stops at the last option. Each click steps one entry and writes that focal length
			// value.
			if (zoomIndex < zoomRange.size() - 1) {
				showMessage("Zoom_T");
				zoomIndex++;
				int length = zoomRange.get(zoomIndex);
				controllerRef.get().widgetSetChoice(
						(short) 20488, length, null);
			}
		});
		Button zoomWideButton = (Button) activityRef.get().findViewById(R.id.btn_zoom_w);
		zoomWideButton.setOnTouchListener(null);
		zoomWideButton.setOnClickListener(view -> {
			ArrayList<Integer> zoomRange = controllerRef.get().getPropList
					((short) 20488);
			if (zoomRange == null) {
				return;
			}
			// Stops at index 0; zoomIndex is only a local cursor resynced in onPropListChanged.
			if (zoomIndex > 0) {
				showMessage("Zoom_W");
				zoomIndex--;
				int length = zoomRange.get(zoomIndex);
				controllerRef.get().widgetSetChoice(
						(short) 20488, length, null);
			}
		});
		View dofPreviewButton = activityRef.get().findViewById(R.id.btn_dof_preview);
		// The depth-of-field preview button is always hidden for this camera type.
		dofPreviewButton.setVisibility(View.GONE);
	}

	@Override
	public void startLiveView() {
		// onPropValueChanged shows the value of -11868 as LiveViewProhibitCondition.
		this.controllerRef.get()
				.requestPropValue((short) -11868);
		super.startLiveView();
		// When the device reports started, the local -11870 value becomes 1, which
		// isLiveViewOn(-11870, 1) treats as on.
		final SessionStateListener l = new SessionStateListener() {
			@Override
			public void onStarted() {
				hostRef.get().setLocalPropValue((short) -11870,
						1);
			}

			@Override
			public void onStopped() {
				if (controllerRef.get() != null && controllerRef.get().isSessionOpen()) {
					controllerRef.get().requestDeviceCallback(this);
				}
			}
		};
		this.controllerRef.get().requestDeviceCallback(l);
	}

	@Override
	public void startMovieRecording() {
		if (controllerRef.get() == null || !controllerRef.get().isSessionOpen()) {
			return;
		}
		// Requested so onPropValueChanged can show the prohibit condition and clear recording on
		// 0.
		this.controllerRef.get().requestPropValue((short) -12124);
		this.controllerRef.get().widgetSetChoice((short) -11792, 1 , status -> {
			if (status != 8193) {
				showTitledMessage("set applicationmode failed", "" + status);
			}
		});
		// busy stays set through the 1000 ms delay before registration and the 500 ms after the
		// start operation.
		busy = true;
		final SessionStateListener l = new SessionStateListener() {
			@Override
			public void onStarted() {
				if (controllerRef.get() == null || !controllerRef.get().isSessionOpen()) {
					return;
				}
				// Reads -12124 again right before sending the start operation.
				controllerRef.get()
						.requestPropValue((short) -12124);
				controllerRef.get().sendOperation((short) -28150, null,
						false);
				handler.postDelayed(() -> {
					ToolbarHost host = hostRef.get();
					if (host == null) {
						return;
					}
					// Local state is updated 500 ms after the operation is sent, not on any
					// acknowledgement.
					recording = true;
					host.setLocalPropValue((short) -11792, 1);
					busy = false;
				}, 500L);

			}

			@Override
			public void onStopped() {
				if (controllerRef.get() != null && controllerRef.get().isSessionOpen()) {
					controllerRef.get().requestDeviceCallback(this);
				}
			}
		};
		// The listener is registered only after 1000 ms, which gives the -11792 write time to take
		// effect first.
		handler.postDelayed(() -> controllerRef.get().requestDeviceCallback(l), 1000L);
	}

	@Override
	public void stopMovieRecording() {
		if (controllerRef.get() == null || !controllerRef.get().isSessionOpen()) {
			return;
		}
		// The local state below changes at once. The camera-side -11792 is reset only later, from
		// onStarted.
		busy = true;
		controllerRef.get().sendOperation((short) -28149, null, false);
		recording = false;
		hostRef.get().setLocalPropValue((short) -11792, 0);
		final SessionStateListener l = new SessionStateListener() {
			@Override
			public void onStarted() {
				// Writes 0 to -11792 a second after the device reports started, and only if the
				// session is still open then. busy is cleared at once, before that write.
				handler.postDelayed(() -> {
					if (controllerRef.get() != null && controllerRef.get().isSessionOpen()) {
						controllerRef.get().widgetSetChoice((short) -11792, 0, null);
					}
				}, 1000L);
				busy = false;
			}

			@Override
			public void onStopped() {
				if (controllerRef.get() != null && controllerRef.get().isSessionOpen()) {
					controllerRef.get().requestDeviceCallback(this);
				}
			}
		};
		controllerRef.get().requestDeviceCallback(l);
	}

	@Override
	public int setFlag(boolean inverted) {
		// Returns 1 without live view, otherwise 10 when inverted and 5 when not.
		if (!hostRef.get().isLiveViewOn()) {
			return 1;
		}
		if (inverted) {
			return 10;
		}
		return 5;
	}

	@Override
	public Bitmap decorateBitmap(Bitmap bitmap) {
		// Example: indicator 3 gives contrast 1.3 and brightness 15. Indicator -2 gives contrast 1
		// and brightness -10, so negative values only darken.
		return (exposureIndicator != 0 && simulateExposure) ? adjustBrightness(
				bitmap, exposureIndicator >= 0 ? 1 + (float) exposureIndicator / 10
						: 1, exposureIndicator * 5.0F) : bitmap;
	}

	@Override
	public String getItemLabel(short type, int value) {
		// The shutter, aperture, compensation and ISO getters are checked before the fixed codes,
		// so overriding a getter changes which formatter handles a code.
		if (type == getShutterSpeedProp()) {
			return formatShutterSpeed(value);
		}
		if (type == getApertureProp()) {
			return formatAperture(value);
		}
		if (type == getExposureCompProp()) {
			return formatExposureComp(value);
		}
		if (type == getIsoProp()) {
			// -1 is the entry onPropListChanged prepends to the ISO list.
			if (value == -1) {
				return "A";
			} else {
				return "" + value;
			}
		}
		if (type == 20499) {
			return driveModeLabel(value);
		}
		if (type == 20491) {
			return meteringLabel(value);
		}
		if (type == -11776) {
			return pictureStyleLabel(value);
		}
		if (type == 20485) {
			return whiteBalanceLabel(value);
		}
		if (type == 20484) {
			if (useNewFormat) {
				return imageFormatNewLabel(value);
			}
			return imageFormatLabel(value);
		}
		// Colour temperature falls back to the plain number without a message when no label is
		// listed.
		if (type == -12258) {
			if (CameraSetting.lookup.get(type).containsKey(value)) {
				return CameraSetting.lookup.get(type).get(value).label;
			}
			return "" + value;
		}
		// Any other type uses CameraSetting.lookup. A type with no table shows the number. A value
		// missing from a known table shows a titled message with both in hex, then the number.
		Hashtable<Integer, CameraSetting> labels = CameraSetting.lookup.get(type);
		if (labels == null) {
			return "" + value;
		} else if (!labels.containsKey(value)) {
			showTitledMessage("Property Not Found", PtpPacket.intToHex(type) + " " + PtpPacket.intToHex(value));
			return "" + value;
		} else {
			return labels.get(value).label;
		}
	}

	@Override
	public void handleHoldStart() {
		if (controllerRef.get() == null || !controllerRef.get().isSessionOpen()) {
			return;
		}
		// Bulb means the current shutter choice is -1.
		bulbMode = controllerRef.get().getPropChoiceIndex(getShutterSpeedProp()) == -1;
		if (bulbMode && !isBulbSupported()) {
			bulbMode = false;
			return;
		}
		if (bulbMode) {
			hostRef.get().onExposureStarted();
			// Starts the exposure. The next handleHoldEnd or handleTouchUp ends it with -28148 (0,
			// 0).
			controllerRef.get().capture(null);
		} else {
			int drive = controllerRef.get().getPropChoiceIndex(getDriveModeProp());
			// Any nonzero -12096 choice counts as active, the same test getBracketing uses.
			int shots = controllerRef.get().getPropChoiceIndex((short) -12096) == 0 ? 0 : 1;
			// Counts as continuous only for the ContH, ContL and QuietCont modes.
			boolean continuous = drive == CameraSetting.DriveMode_ContH.value ||
					drive == CameraSetting.DriveMode_ContL.value ||
					drive == CameraSetting.DriveMode_QuietCont.value;
			// continuous drive without bracketing: count the shots while the button is held
			if (shots == 0 && continuous && bracketingSupported) {
				captureStartTime = System.currentTimeMillis();
				showCaptureTooltip();
			}
		}
	}

	@Override
	public void driveFocus(int value, DevicePropListener listener) {
		// Nothing is sent without -28156 support. Negative values send direction 1 and positive
		// values direction 2. Magnitudes 1, 2 and 3 send steps of 3, 10 and 25. 0 and values
		// outside ±3 send nothing.
		if (!isManualFocusSupported()) {
			return;
		}
		if (value == -3) {
			controllerRef.get().sendTwoParamOperation((short) -28156, 1, 0x19, listener, false);
		}
		if (value == -2) {
			controllerRef.get().sendTwoParamOperation((short) -28156, 1, 0xA, listener, false);
		}
		if (value == -1) {
			controllerRef.get().sendTwoParamOperation((short) -28156, 1, 3, listener, false);
		}
		if (value == 3) {
			controllerRef.get().sendTwoParamOperation((short) -28156, 2, 0x19, listener, false);
		}
		if (value == 2) {
			controllerRef.get().sendTwoParamOperation((short) -28156, 2, 0xA, listener, false);
		}
		if (value == 1) {
			controllerRef.get().sendTwoParamOperation((short) -28156, 2, 3, listener, false);
		}
	}

	@Override
	public void startTimedExposure(int delayInSeconds, final Runnable onComplete) {
		// Saves the current choice so finishCapture can restore it.
		savedShutter = controllerRef.get().getPropChoiceIndex(getShutterSpeedProp());
		// Writes -1, the value shown as "Bulb", before capture is called.
		controllerRef.get().widgetSetChoice(getShutterSpeedProp(), -1, null);
		controllerRef.get().capture(null);
		busy = true;
		// Kept so finishCapture can run it once the shutter is restored. endTimedExposure() clears it to
		// skip the callback.
		this.onComplete = onComplete;
		bulbMode = true;
		// Disabled until finishCapture's listener re-enables them.
		captureButton.setEnabled(false);
		movieRecButton.setEnabled(false);
		hostRef.get().onExposureStarted();
		// endTimedExposure() removes this post and runs finishCapture at once.
		handler.postDelayed(finishCapture, delayInSeconds * 1000 + 350);
	}

	@Override
	public void handleTouchCancel(MotionEvent ev) {
	}

	/**
	 * Writes the format from adapter1. The acknowledgement re-enables the format button per
	 * hasFormatChoices and refreshes the icon. The size from adapter2 is skipped when the format is 4.
	 */
	@Override
	public void applyFormats(ToolbarAdapter adapter1, ToolbarAdapter adapter2) {
		if (controllerRef.get() == null || !controllerRef.get().isSessionOpen()) {
			return;
		}
		controllerRef.get().widgetSetChoice((short) 20484,
				adapter1.getSelectedIdValue(), new DevicePropListener() {
					@Override
					public void onDevicePropChanged(short value) {
						// Runs when 20484 is acknowledged, whatever the returned status.
						ExposureController.this.formatButton.setEnabled(
								ExposureController.this.hasFormatChoices(adapter1, adapter2));
						ExposureController.this.updateFormatIcon();
					}

				});
		if (adapter1.getSelectedIdValue() != 4) {
			controllerRef.get().widgetSetChoice((short) 20483,
					adapter2.getSelectedIdValue(), null);
		}
	}

	/**
	 * Releases through -28153 with (-1, 0) when the camera has it, or otherwise through 4110 with
	 * no argument. The listener repeats the same choice while the camera answers busy (0x2019);
	 * any other refusal ends the attempt.
	 */
	@Override
	public void takePicture(Runnable runnable) {
		// Runs only after a release is accepted. It marks busy and waits for the device callback
		// before calling runnable.
		final Runnable capture = new CaptureRunnable(this, runnable);
		// repeats the release until the camera accepts it
		final DevicePropListener listener = new DevicePropListener() {
			@Override
			public void onDevicePropChanged(short value) {
				if (value == 8193) {
					capture.run();
				} else if (value == 0x2019 && controllerRef.get() != null) {
					if (controllerRef.get().isOperationSupported((short) -28153)) {
						controllerRef.get().sendTwoParamOperation((short) -28153, -1, 0, this, false);
					} else {
						controllerRef.get().sendOperation((short) 4110, this, false);
					}
                }
			}
		};
		// Checked after the listener is built but before the first release is sent.
		if (controllerRef.get() == null || !controllerRef.get().isSessionOpen()) {
			return;
		}
		if (this.controllerRef.get().isOperationSupported((short) -28153)) {
			controllerRef.get().sendTwoParamOperation((short) -28153, -1, 0, listener, false);
		} else {
			controllerRef.get().sendOperation((short) 4110, listener, false);
		}
	}

	@Override
	public boolean onPropListChanged(short type, ArrayList<Integer> list) {
		// Never changes, so this method always returns false.
		boolean result = false;
		short isoProp = this.getIsoProp();
		if (type == isoProp) {
			if (!controllerRef.get().getPropDescriptor(getIsoProp()).isSettable()) {
				showMessage("cannot set Iso");
				activityRef.get().findViewById(R.id.wv_iso).setEnabled(false);
			} else {
				// Prepends -1, shown as "A", only when the host is open, the list has more than
				// two entries and contains no 0. Example: [100, 200, 400] becomes [-1, 100, 200,
				// 400]. The passed list is changed in place.
				if (hostRef.get().isOpen() && list.size() > 2 && !list.contains(0)) {
					list.add(0, -1);
				}
				activityRef.get().findViewById(R.id.wv_iso).setEnabled(true);
			}
		}
		if (type == 20488) {
			if (this.controllerRef.get().getPropDescriptor((short) 20488)
					.isSettable()) {
				showMessage("can set focallength");
				activityRef.get().findViewById(R.id.btn_zoom_w).setVisibility(View.VISIBLE);
				activityRef.get().findViewById(R.id.btn_zoom_t).setVisibility(View.VISIBLE);
				ArrayList<Integer> zoomRange = this.controllerRef.get().getPropList((short) 20488);
				// Resyncs the zoom cursor to the camera's current focal length, or to 0 when that
				// value is not in the list.
				zoomIndex = zoomRange.indexOf(this.controllerRef.get().getPropChoiceIndex(
						(short) 20488));
				if (zoomIndex < 0) {
					zoomIndex = 0;
				}
			}
		}
		if (type == 20484) {
			if (!this.controllerRef.get().getPropDescriptor((short) 20484)
					.isSettable()) {
				showMessage("cannot set CompressionSetting");
				activityRef.get().findViewById(R.id.iv_format1).setEnabled(false);
			}
			// Examples: seven entries without 6, or any ten or more, give true. [0..6] gives
			// false. Exactly {0, 1, 2} is forced false, and exactly {0..5} is forced true.
			useNewFormat = (list.size() > 6 && !list.contains(6)) ||
					(list.size() >= 10);
			if (list.size() == 3 && list.contains(0) &&
					list.contains(1) && list.contains(2)) {
				useNewFormat = false;
			}
			if (list.size() == 6 && list.contains(0) &&
					list.contains(1) && list.contains(2) && list
					.contains(3) && list.contains(4) && list.contains(5)) {
				useNewFormat = true;
			}
			// The host is told after useNewFormat is set, so rebuilt adapters label values with
			// the right table.
			hostRef.get().onFormatsChanged();
		}
		if (type == 20483) {
			if (!this.controllerRef.get().getPropDescriptor((short) 20483)
					.isSettable()) {
				showMessage("cannot set ImageSize");
				activityRef.get().findViewById(R.id.iv_format2).setEnabled(false);
			}
			hostRef.get().onImageSizesChanged();
			// first option looks like "<width>x<height>"
			String v = (String) controllerRef.get().getPropOptions((short) 20483).get
					(0);
			// Example: "6000x4000" gives 6000 and 4000. With no 'x', or 'x' first, the previous
			// size stays.
			int i = v.indexOf('x');
			if (i > 0) {
				imageWidth = Integer.parseInt(v.substring(0, i));
				imageHeight = Integer.parseInt(v.substring(i + 1, v.length()));
			}
		}

		if (type == getApertureProp()) {
			if (!this.controllerRef.get().getPropDescriptor(getApertureProp())
					.isSettable()) {
				showMessage("cannot set Aperture");
				activityRef.get().findViewById(R.id.wv_aperture).setEnabled(false);
			} else {
				activityRef.get().findViewById(R.id.wv_aperture).setEnabled(true);
			}
		}
		if (type == getShutterSpeedProp()) {
			// The descriptor is read again only to decide whether the shutter wheel is enabled.
			TiffReader prop = this.controllerRef.get()
					.getPropDescriptor(getShutterSpeedProp());
			if (prop.isSettable() && list != null) {
				list.size();
			}
			if (!prop.isSettable()) {
				showMessage("cannot set Shutter");
				activityRef.get().findViewById(R.id.wv_shutterspeed)
						.setEnabled(false);
			} else {
				activityRef.get().findViewById(R.id.wv_shutterspeed)
						.setEnabled(true);
			}
		}
		// Unlike aperture and shutter, the checks from here down only disable their control and
		// never re-enable it.
		if (type == getExposureCompProp()) {
			if (!this.controllerRef.get().getPropDescriptor(getExposureCompProp()).isSettable()) {
				showMessage("cannot set ExposureCompensation");
				activityRef.get().findViewById(R.id.wv_exposure).setEnabled(false);
			}
		}
		if (type == getMeteringProp()) {
			if (!this.controllerRef.get().getPropDescriptor(getMeteringProp())
					.isSettable()) {
				showMessage("cannot set Metering");
				activityRef.get().findViewById(R.id.iv_metering).setEnabled(false);
			}
		}
		if (type == getDriveModeProp()) {
			if (!this.controllerRef.get().getPropDescriptor(getDriveModeProp())
					.isSettable()) {
				showMessage("cannot set DriveMode");
				activityRef.get().findViewById(R.id.iv_drivemode).setEnabled(false);
			}
		}
		if (type == getWhiteBalanceProp()) {
			if (!this.controllerRef.get().getPropDescriptor(getWhiteBalanceProp())
					.isSettable()) {
				showMessage("cannot set WhiteBalance");
				activityRef.get().findViewById(R.id.iv_wb).setEnabled(false);
			}
		}
		if (type == getPictureStyleProp()) {
			if (!this.controllerRef.get().getPropDescriptor(getPictureStyleProp())
					.isSettable()) {
				showMessage("cannot set PicStyle");
				activityRef.get().findViewById(R.id.iv_picstyle).setEnabled(false);
			}
		}
		return result;
	}

	@Override
	public boolean isVisible() {
		// Visible only while the host's selected ISO is -1, the auto entry.
		return hostRef.get().getSelectedIso() == -1;
	}

	@Override
	public Drawable getBatteryIcon(int id) {
		// Thresholds: up to 5 gives level 0, 6–20 level 1, 21–35 level 2, 36–80 level 3, and above
		// 80 level 4.
		if (id <= 0 || id <= 5) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_battery_0);
		} else if (id <= 20) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_battery_1);
		} else if (id <= 35) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_battery_2);
		} else if (id <= 80) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_battery_3);
		} else {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_battery_4);
		}
	}

	@Override
	public Drawable getIcon(short property, int value) {
		if (property == 20499) {
			return driveModeIcon(value);
		}
		if (property == 20491) {
			return meteringIcon(value);
		}
		if (property == -11776) {
			return pictureStyleIcon(value);
		}
		if (property == 20485) {
			return whiteBalanceIcon(value);
		}
		if (property == 20484) {
			if (useNewFormat) {
				return imageFormatNewIcon(value);
			}
			return imageFormatIcon(value);
		}
		if (property == 20483) {
			return imageSizeIcon(value);
		}
		if (property == getExposureModeProp()) {
			return modeIcon(value);
		}
		if (property == getFocusModeProp()) {
			// Focus mode has no icon table. Its text label is drawn as a drawable.
			return createLabelDrawable(getItemLabel(property, value));
		}
		return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
	}

	@Override
	public ToolbarAdapter createFirstFormatAdapter() {
		short format = 20484;
		// Adapter over the current 20484 options. createSecondFormatAdapter does the same for
		// 20483.
		return new ToolbarAdapter(activityRef.get(), this, hostRef.get(), controllerRef.get(),
				format, this.controllerRef.get().getPropList(format), false);
	}

	@Override
	public void setFocusPoint(int x, int y) {
		// Sends x and y as the two parameters of -28155 without waiting for a reply.
		controllerRef.get().sendTwoParamOperation((short) -28155, x, y, null, false);
	}

	@Override
	public void handleTouchDown(MotionEvent event) {

	}

	@Override
	public void moveButton(ToolbarAdapter adapter1, ToolbarAdapter adapter2) {
		// Moving the format button writes the selected formats, just as applyFormats does.
		applyFormats(adapter1, adapter2);
	}

	@Override
	public void setExposureSim(boolean on) {
		simulateExposure = on;
		// Saved under the same key the constructor reads, so the choice survives restarts.
		prefs.edit().putBoolean("nikon_expsim", on).apply();
	}

	@Override
	public void endTimedExposure() {
		if (!bulbMode) {
			return;
		}
		// Removing the post first keeps finishCapture from running a second time when the timer
		// fires.
		handler.removeCallbacks(finishCapture);
		// Nulled before finishCapture runs, so an aborted exposure never reaches onComplete.
		this.onComplete = null;
		finishCapture.run();
		// The host is told the exposure ended again after finishCapture has told it once.
		hostRef.get().onExposureEnded();
	}

	@Override
	public ToolbarAdapter createSecondFormatAdapter() {
		short tag = 20483;
		return new ToolbarAdapter(activityRef.get(), this, hostRef.get(), controllerRef.get(),
				tag, this.controllerRef.get().getPropList(tag), false);
	}

	@Override
	public void setBracketing(int length1, int length2) {
		// Both negative: nothing is written.
		if (length1 < 0 && length2 < 0) {
			return;
		}
		// Only length1 set: bracketing off (-12096 gets 0, 20504 gets 1).
		if (length1 >= 0 && length2 < 0) {
			controllerRef.get().widgetSetChoice((short) -12096, 0, null);
			controllerRef.get().widgetSetChoice((short) 20504, 1, null);
			return;
		}
		// Only length2 set: bracketing on (-12096 gets 1, 20504 gets 3), then -12095 gets length2.
		// With both set, only -12095 is written.
		if (length1 < 0 && length2 >= 0) {
			controllerRef.get().widgetSetChoice((short) -12096, 1, null);
			controllerRef.get().widgetSetChoice((short) 20504, 3, null);
		}
		controllerRef.get()
				.widgetSetChoice((short) -12095, length2, null);
	}

	/**
	 * Handles release in one of three ways. It ends a running bulb exposure, or stops shot
	 * counting and sends the count, or simply calls capture.
	 */
	@Override
	public void handleHoldEnd(MotionEvent event) {
		if (bulbMode) {
			// Without bulb support the exposure is only ended locally, not on the camera.
			if (isBulbSupported()) {
				this.controllerRef.get().sendTwoParamOperation((short) -28148, 0, 0, null, false);
			}
			bulbMode = false;
			hostRef.get().onExposureEnded();
		} else if (tooltipTimer != null && tooltipTimer.isRunning()) {
			// Elapsed time is counted from captureStartTime, which handleHoldStart() sets.
			long timeMs = System.currentTimeMillis() - captureStartTime;
			stopTimer();
			// Example: a 2000 ms hold gives 2000 / 750 = 2, plus 1, so 3 shots. A 9000 ms hold
			// gives 13, capped at 10.
			long projectedCaptures = Math.min(10L, (timeMs / 750L) + 1L);
			ObjectChecks.requireValid("set captures to: " + projectedCaptures);
			// The count goes to 20504 before capture, so the release uses it.
			controllerRef.get().widgetSetChoice((short) 20504, (int) projectedCaptures, null);
			controllerRef.get().capture(null);
		} else {
			controllerRef.get().capture(null);
		}
	}

	@Override
	public boolean isManualFocusMode(int value) {
		return value == CameraSetting.FocusMode_MF.value;
	}

	@Override
	public boolean hasFormatChoices(ToolbarAdapter adapter1, ToolbarAdapter adapter2) {
		// False when either adapter is null. Otherwise true if at least one has items.
		return adapter1 != null && adapter2 != null &&
				(adapter1.getItemCount() > 0 || adapter2.getItemCount() > 0);
	}

	@Override
	public boolean isLiveViewOff(short tag, int i) {
		// Live view counts as off only for -11870 with value 0. isLiveViewOn checks the same
		// property with 1.
		return tag == -11870 && i == 0;
	}

	@Override
	public boolean updateFormatIcon() {
		// True only when the camera's choice changed and the icon was redrawn.
		boolean toolbarDirty = false;
		int value = controllerRef.get().getPropChoiceIndex((short) 20484);
		if (compressionValue != value) {
			toolbarDirty = true;
			compressionValue = value;
			this.formatButton.setImageDrawable((useNewFormat) ? imageFormatNewIcon(value)
					: imageFormatIcon(value));
		}
		return toolbarDirty;
	}

	@Override
	public void handleTouchUp(MotionEvent event) {
		// Ends an open bulb exposure the same way handleHoldEnd does.
		if (bulbMode) {
			if (isBulbSupported()) {
				this.controllerRef.get().sendTwoParamOperation((short) -28148, 0, 0, null, false);
			}
			bulbMode = false;
			hostRef.get().onExposureEnded();
		} else {
			// Not in an exposure: checks for bulb again, then releases. When bulb is selected the
			// capture opens an exposure that the next touch-up ends.
			bulbMode = controllerRef.get().getPropChoiceIndex(getShutterSpeedProp()) == -1;
			if (bulbMode && !isBulbSupported()) {
				bulbMode = false;
				return;
			}
			if (bulbMode) {
				hostRef.get().onExposureStarted();
			}
			controllerRef.get().capture(null);
		}
		final SessionStateListener l = new SessionStateListener() {
			@Override
			public void onStarted() {
				busy = false;
			}

			@Override
			public void onStopped() {
				if (controllerRef.get() != null && controllerRef.get().isSessionOpen()) {
					controllerRef.get().requestDeviceCallback(this);
				}
			}
		};
		// Only a non-bulb release waits on the device callback. A bulb start leaves busy
		// unchanged.
		if (!bulbMode) {
			busy = true;
			controllerRef.get().requestDeviceCallback(l);
		}
	}

	@Override
	public void selectCurrentFormats(ToolbarAdapter adapter1, ToolbarAdapter adapter2) {
		// Selects the camera's current format and size choices in the two adapters.
		adapter1.selectId(controllerRef.get().getPropChoiceIndex((short) 20484));
		adapter2.selectId(controllerRef.get().getPropChoiceIndex((short) 20483));
	}

	@Override
	public boolean isBulbSelected() {
		int shutter = controllerRef.get().getPropChoiceIndex(getShutterSpeedProp());
		// Both -1 and -2 count as bulb here, although formatShutterSpeed labels only -1 "Bulb".
		return (shutter == -1 || shutter == -2);
	}

	@Override
	public boolean isApertureMode(int n) {
		return n == CameraSetting.Mode_A.value;
	}

	@Override
	public boolean isLiveViewOn(short what, int index) {
		return ((what == -11870) &&
				index == 1);
	}

	/**
	 * Read once in the constructor to choose the -12021 value. Subclasses can override it.
	 */
	protected boolean isNightSceneEnabled() {
		return false;
	}

	@Override
	public short getBracketingProp() {
		return -12095;
	}

	@Override
	public boolean isManualMode(int value) {
		return value == CameraSetting.Mode_M.value;
	}

	/**
	 * Handles property events. Returns true only for the ISO case while isAutoIso holds.
	 */
	@Override
	public boolean onPropValueChanged(short what, int value) {
		// Any -11866 event re-enables the recording-time check in canRecordMovie.
		if(what == -11866){
			recTimeUnknown = true;
		}
		// Reports each -12185 value through ObjectChecks.requireValid.
		if(what == -12185){
			ObjectChecks.requireValid("angle: " + value);
		}
		if (what == getIsoProp() && isAutoIso()) {
			// Negative ISO values recompute the ISO from the indicator. Others are mirrored into
			// local -251. Either way the method returns true here and skips the checks below.
			if (value < 0) {
				applyExposureIndicator();
			} else {
				hostRef.get().setLocalPropValue((short) -251, value);
			}
			return true;
		}
		if (what == -251) {
			// Any -251 event sets the host's selected ISO to 500.
			hostRef.get().setSelectedIso(500);
		}
		if (what == 20483) {
			updateFormatIcon();
		}
		// Keeps 20504 coupled to -12096 the same way setBracketing does: active sends 3, inactive sends
		// 1.
		if (what == -12096) {
			// Reads the camera's stored -12096 choice rather than the event value.
			if ((controllerRef.get()
						.getPropChoiceIndex((short) -12096) != 0)) {
				controllerRef.get().widgetSetChoice((short) 20504, 3, null);
			} else {
				controllerRef.get().widgetSetChoice((short) 20504, 1, null);
			}
			hostRef.get().onBracketingChanged();
		}
		if (what == -12124) {
			showTitledMessage("MovRecProhibitCondition", "" + value);
			if (value == 0 && recording) {
				recording = false;
			}
		}
		if (what == -11868) {
			showTitledMessage("LiveViewProhibitCondition", "" + value);
		}
		if (what == getExposureModeProp()) {
			// A mode change clears the indicator and re-requests the aperture, shutter and ISO
			// descriptors, whose option lists may differ in the new mode.
			exposureIndicator = 0;
			controllerRef.get().requestPropDescriptor(getApertureProp(), null);
			controllerRef.get().requestPropDescriptor(getShutterSpeedProp(), null);
			controllerRef.get().requestPropDescriptor(getIsoProp(), null);
		}
		if (what != getShutterSpeedProp() && what != getApertureProp()) {
			getIsoProp();
		}
		if (what == -11855) {
			// Takes the low byte as signed. Example: 0xFE gives -2 and 0x03 gives 3.
			exposureIndicator = (byte) (0xff & value);
			ObjectChecks.requireValid("ExposureIndicateStatus: " + exposureIndicator);
			if (hostRef.get().isOpen()) {
				// With the host open, the wheel moves by half the indicator, truncated toward
				// zero.
				hostRef.get().setWheelPosition(hostRef.get().getWheelPosition() + exposureIndicator / 2);
			} else {
				short comp = (short) controllerRef.get().getPropChoiceIndex(getExposureCompProp());
				// Example: compensation 1000 gives 6, 333 gives 1, and -333 gives -1. The
				// indicator is zeroed when it points the same way as a nonzero compensation.
				int ec = comp * 6 / 1000;
				if (comp != 0 && (ec > 0 && exposureIndicator > 0 || ec < 0 &&
						exposureIndicator < 0)) {
					exposureIndicator = 0;
				}
			}
			applyExposureIndicator();
		}
		return false;
	}

	public void stopTimer() {
		// Safe to call before any hold, since a null timer is skipped.
		if (tooltipTimer != null) {
			tooltipTimer.stop();
		}
	}

	@Override
	public ArrayList<Integer> getBracketingValues() {
		ArrayList<Integer> keys = new ArrayList<Integer>();
		// Returns null when bracketing is unsupported. Otherwise, with -12202 at 0 the result is
		// [-1, 0, 2, 3, 4, 6, 7], and else [-1, 1, 3, 4, 5, 7].
		if (!bracketingSupported) {
			return null;
		}
		int count = 5;
		if (controllerRef.get().getPropChoiceIndex((short) -12202) == 0) {
			keys.add(-1);
			keys.add(0);
			keys.add(2);
			keys.add(3);
			keys.add(4);
			count = 6;
		} else {
			keys.add(-1);
			keys.add(1);
			keys.add(3);
			keys.add(4);
		}
		keys.add(count);
		keys.add(7);
		return keys;
	}

	@Override
	public boolean isShutterMode(int n) {
		return n == CameraSetting.Mode_S.value;
	}

	@Override
	public short getApertureProp() {
		return 20487;
	}

	@Override
	public boolean isColorTempWhiteBalance(int n) {
		return n == CameraSetting.WhiteBalance_Kelvin.value;
	}

	@Override
	public short getShotsLeftProp() {
		return -11791;
	}

	@Override
	public short getBatteryLevelProp() {
		return 20481;
	}

	@Override
	public void setLiveViewZoom(int zoom) {
		// Maps zoom 1 to 4, 2 to 5, and any other value to 0.
		controllerRef.get().widgetSetChoice((short) -11869,
				zoom == 1 ? 4 : zoom == 2 ? 5 : 0, null);
	}

	public Drawable modeIcon(int mode) {
		if (mode == CameraSetting.Mode_M.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_m);
		}
		if (mode == CameraSetting.Mode_A.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_a);
		}
		if (mode == CameraSetting.Mode_S.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_s);
		}
		if (mode == CameraSetting.Mode_P.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_p);
		}
		if (mode == CameraSetting.Mode_AutoFlashOff.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_noflash);
		}
		if (mode == CameraSetting.Mode_Child.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_child);
		}
		if (mode == CameraSetting.Mode_Landscape.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_landscape);
		}
		if (mode == CameraSetting.Mode_Portrait.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_portrait);
		}
		if (mode == CameraSetting.Mode_NightPortrait.value) {
			return activityRef.get().getResources()
					.getDrawable(R.drawable.ic_mode_night_portrait);
		}
		if (mode == CameraSetting.Mode_Macro.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_macro);
		}
		if (mode == CameraSetting.Mode_Sport.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_sport);
		}
		if (mode == CameraSetting.Mode_Auto.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_auto);
		}
		if (mode == CameraSetting.Mode_Effects.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_effects);
		}
		if (mode == CameraSetting.Mode_Scene.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_scene);
		}
		// U1 and U2 share one icon. Unlisted modes get ic_unknown.
		if (mode == CameraSetting.Mode_U1.value ||
				mode == CameraSetting.Mode_U2.value) {
			return activityRef.get().getResources().getDrawable(R.drawable.ic_mode_u);
		}
		return activityRef.get().getResources().getDrawable(R.drawable.ic_unknown);
	}

	@Override
	public short getAutoFocusCancelOp() {
		return -28154;
	}

	@Override
	public short getColorTempProp() {
		return -12258;
	}

	@Override
	public int getBracketing() {
		// -1 when -12096 is 0. Otherwise the -12095 choice.
		boolean triActivated = controllerRef.get().getPropChoiceIndex((short) -12096) != 0;
		return (triActivated) ? controllerRef.get().getPropChoiceIndex((short) -12095) : -1;
	}

	@Override
	public ArrayList<java.lang.Integer> getExposureCompValues() {
		// -5 to +5 stops in thirds, values in thousandths
		ArrayList<Integer> POSSIBLE_COMP = new ArrayList<>();
		// A new list of 31 values is built on every call. formatExposureComp shows only whole
		// multiples of 1000 as digits.
		POSSIBLE_COMP.add(-5000);
		POSSIBLE_COMP.add(-4666);
		POSSIBLE_COMP.add(-4333);
		POSSIBLE_COMP.add(-4000);
		POSSIBLE_COMP.add(-3666);
		POSSIBLE_COMP.add(-3333);
		POSSIBLE_COMP.add(-3000);
		POSSIBLE_COMP.add(-2666);
		POSSIBLE_COMP.add(-2333);
		POSSIBLE_COMP.add(-2000);
		POSSIBLE_COMP.add(-1666);
		POSSIBLE_COMP.add(-1333);
		POSSIBLE_COMP.add(-1000);
		POSSIBLE_COMP.add(-666);
		POSSIBLE_COMP.add(-333);
		POSSIBLE_COMP.add(0);
		POSSIBLE_COMP.add(333);
		POSSIBLE_COMP.add(666);
		POSSIBLE_COMP.add(1000);
		POSSIBLE_COMP.add(1333);
		POSSIBLE_COMP.add(1666);
		POSSIBLE_COMP.add(2000);
		POSSIBLE_COMP.add(2333);
		POSSIBLE_COMP.add(2666);
		POSSIBLE_COMP.add(3000);
		POSSIBLE_COMP.add(3333);
		POSSIBLE_COMP.add(3666);
		POSSIBLE_COMP.add(4000);
		POSSIBLE_COMP.add(4333);
		POSSIBLE_COMP.add(4666);
		POSSIBLE_COMP.add(5000);
		return POSSIBLE_COMP;
	}

	@Override
	public short getAutoFocusOp() {
		return -28479;
	}

	@Override
	public short getDriveModeProp() {
		return 20499;
	}

	@Override
	public boolean isExposureSimOn() {
		return simulateExposure;
	}

	@Override
	public short getExposureCompProp() {
		return 20496;
	}

	@Override
	public int getShutterMillis() {
		// -3 and -1 give 0. Example: 1/4000 gives 1000 / 4000 = 0, 13/10 gives 1300, and 30/1
		// gives 30000.
		int shutterSpeed = controllerRef.get().getPropChoiceIndex(getShutterSpeedProp());
		if (shutterSpeed == -3) {
			return 0;
		} else if (shutterSpeed == -1) {
			return 0;
		}
		int num = (shutterSpeed & 0xffff0000) >> 16;
		int den = shutterSpeed & 0xffff;
		return (num * 1000) / den;
	}

	@Override
	public short getFocusModeProp() {
		return 20490;
	}

	@Override
	public short getImageFormatProp() {
		return 20484;
	}

	@Override
	public short getIsoProp() {
		return 20495;
	}

	@Override
	public int getFormatListCount() {
		// Matches the two format adapters built by createFirstFormatAdapter and
		// createSecondFormatAdapter.
		return 2;
	}

	@Override
	public short getMeteringProp() {
		return 20491;
	}

	@Override
	public short getMarginEnd() {
		// Returns -11866, the same property canRecordMovie reads while recTimeUnknown holds.
		return -11866;
	}
}
