/*
 * Runs bulb and timed exposures and single captures on a PTP camera through PtpManager operations,
 * sharing bulbMode, busy, savedShutter and onComplete with ExposureController. startTimedExposure
 * saves the shutter choice, switches to choice -1, captures and schedules shutterRunnable.
 * shutterRunnable sends 0x920C, then polls requestDeviceCallback until onStarted, which restores
 * the choice, re-enables the buttons and runs onComplete. handleTouchUp works as a toggle: a touch
 * up with choice -1 opens a bulb capture, and the next touch up closes it with 0x920C. takePicture
 * sends 0x9207 or 0x100E and waits on a DevicePropListener before polling the same way.
 */
package app.camera.control;

import android.app.Activity;
import android.view.MotionEvent;

import com.ralrovik.ptpandroid.DevicePropListener;
import com.ralrovik.ptpandroid.PtpManager;
import com.ralrovik.ptpandroid.SessionStateListener;

public class BulbShutterControl extends ExposureController {

    public BulbShutterControl(Activity activity, ToolbarPresenter.ToolbarHost toolbar, PtpManager controller) {
        super(activity, toolbar, controller);
    }

    // Ends the timed exposure and restores the previously selected shutter value
    private Runnable shutterRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared first so a touch up or endTimedExposure arriving during the stop does not
            // treat the exposure as still open.
            bulbMode = false;
            hostRef.get().onExposureEnded();
            controllerRef.get().sendTwoParamOperation((short) 0x920C, 0, 0, null, false);
            // onStopped asks again with the same listener, so polling repeats until onStarted
            // fires; it stops quietly once the controller reference is gone.
            SessionStateListener sl = new SessionStateListener() {
                @Override
                public void onStarted() {
                    captureButton.setEnabled(true);
                    movieRecButton.setEnabled(true);
                    busy = false;
                    // savedShutter is -1 after a bulb capture started by touch, so in that case
                    // the bulb choice stays selected.
                    controllerRef.get().setPropChoiceCallback(getShutterSpeedProp(), savedShutter, null);
                    if (hostRef.get().isLiveViewOn()) {
                        // Live view is restarted 3000 ms later, and only if the host still has it
                        // on; busy is already false by then.
                        handler.postDelayed(() -> startLiveView(), 3000);
                    }
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }

                @Override
                public void onStopped() {
                    if (controllerRef.get() == null) {
                        return;
                    }
                    controllerRef.get().requestDeviceCallback(this);
                }
            };
            controllerRef.get().requestDeviceCallback(sl);
        }
    };

    @Override
    protected boolean isNightSceneEnabled() {
        return true;
    }

    @Override
    public void startTimedExposure(int delaySeconds, Runnable onComplete) {
        // Saved before the choice is switched so that shutterRunnable can put it back.
        savedShutter = controllerRef.get().getPropChoiceIndex(getShutterSpeedProp());
        if (hostRef.get().isLiveViewOn()) {
            controllerRef.get().setLiveView(false);
        }
        // Index -1 is the value handleTouchUp treats as bulb mode.
        controllerRef.get().setPropChoiceCallback(getShutterSpeedProp(), -1, null);
        controllerRef.get().capture(null);
        busy = true;
        this.onComplete = onComplete;
        bulbMode = true;
        captureButton.setEnabled(false);
        movieRecButton.setEnabled(false);
        hostRef.get().onExposureStarted();
        // A 350 ms margin is added to the requested time: for delaySeconds 5 the stop runs after
        // 5350 ms.
        handler.postDelayed(shutterRunnable, delaySeconds * 1000 + 350);
    }

    @Override
    public void takePicture(Runnable onComplete) {
        // Runs once the listener sees 8193; it returns if the session closed in the meantime,
        // leaving busy untouched and onComplete unrun.
        Runnable sessionStarted = new Runnable() {
            @Override
            public void run() {
                if (controllerRef.get() == null || !controllerRef.get().isSessionOpen()) {
                    return;
                }
                busy = true;
                SessionStateListener sl = new SessionStateListener() {
                    @Override
                    public void onStarted() {
                        busy = false;
                        if (hostRef.get().isLiveViewOn()) {
                            handler.postDelayed(() -> startLiveView(), 3000);
                        }
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }

                    @Override
                    public void onStopped() {
                        if (controllerRef.get() == null) {
                            return;
                        }
                        controllerRef.get().requestDeviceCallback(this);
                    }
                };
                controllerRef.get().requestDeviceCallback(sl);
            }
        };
        // Retries the request while the camera answers busy (0x2019), until it answers with 8193
        DevicePropListener listener = new DevicePropListener() {
            @Override
            public void onDevicePropChanged(short prop) {
                if (prop == 8193) {
                    sessionStarted.run();
                } else if (prop == 0x2019) {
                    // Passing this as the listener keeps the same retry loop going for the resent
                    // request.
                    if (controllerRef.get().isOperationSupported((short) 0x9207)) {
                        controllerRef.get().sendTwoParamOperation((short) 0x9207, -1, 0, this, false);
                    } else {
                        controllerRef.get().sendOperation((short) 0x100E, this, false);
                    }
                }
            }
        };
        // With no controller or no open session nothing is sent, and onComplete never runs.
        if (controllerRef.get() != null && controllerRef.get().isSessionOpen()) {
            if (hostRef.get().isLiveViewOn()) {
                controllerRef.get().setLiveView(false);
            }
            // 0x9207 with arguments -1 and 0 is used when the camera lists it; otherwise 0x100E is
            // sent with no arguments.
            if (controllerRef.get().isOperationSupported((short) 0x9207)) {
                controllerRef.get().sendTwoParamOperation((short) 0x9207, -1, 0, listener, false);
            } else {
                controllerRef.get().sendOperation((short) 0x100E, listener, false);
            }
        }
    }

    @Override
    public void endTimedExposure() {
        // Acts only while an exposure is open, so a second call does nothing.
        if (!bulbMode) {
            return;
        }
        handler.removeCallbacks(shutterRunnable);
        // onComplete is dropped so a forced end does not run the caller's callback; the stop then
        // runs at once instead of waiting for the timer.
        onComplete = null;
        shutterRunnable.run();
        hostRef.get().onExposureEnded();
    }

    @Override
    public void handleTouchUp(MotionEvent event) {
        if (bulbMode) {
            // A timed exposure ended by touch: its timer must not end a later one.
            handler.removeCallbacks(shutterRunnable);
            if (isBulbSupported()) {
                controllerRef.get().sendTwoParamOperation((short) 0x920C, 0, 0, null, false);
            }
            bulbMode = false;
            hostRef.get().onExposureEnded();
            if (hostRef.get().isLiveViewOn()) {
                handler.postDelayed(() -> startLiveView(), 3000);
            }
        } else {
            // A bulb capture starts only when the shutter choice index is -1, the same value
            // startTimedExposure selects.
            bulbMode = controllerRef.get().getPropChoiceIndex(getShutterSpeedProp()) == -1;
            // Without bulb support this touch up does nothing: no capture and no polling.
            if (bulbMode && !isBulbSupported()) {
                bulbMode = false;
                return;
            }
            if (bulbMode) {
                // Bulb was chosen by the user, so a forced end (endTimedExposure) leaves it chosen.
                savedShutter = -1;
                hostRef.get().onExposureStarted();
            }
            // Set for both bulb and normal captures; it is cleared by sl, which for a bulb capture
            // is requested only on the closing touch up.
            busy = true;
            if (hostRef.get().isLiveViewOn()) {
                controllerRef.get().setLiveView(false);
            }
            controllerRef.get().capture(null);
        }
        // Polls like the other listeners, but only resets busy and restarts live view; there is no
        // completion callback here.
        SessionStateListener sl = new SessionStateListener() {
            @Override
            public void onStarted() {
                busy = false;
                if (hostRef.get().isLiveViewOn()) {
                    handler.postDelayed(() -> startLiveView(), 3000);
                }
            }

            @Override
            public void onStopped() {
                if (controllerRef.get() == null) {
                    return;
                }
                controllerRef.get().requestDeviceCallback(this);
            }
        };
        // Skipped while a bulb capture is open, so polling starts only after a normal capture or
        // after the touch up that closed the bulb.
        if (!bulbMode) {
            busy = true;
            controllerRef.get().requestDeviceCallback(sl);
        }
    }
}
