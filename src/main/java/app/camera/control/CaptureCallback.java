package app.camera.control;

import com.ralrovik.ptpandroid.PtpManager;
import com.ralrovik.ptpandroid.SessionStateListener;

/**
 * Clears busy and runs the completion once started. onStopped re-registers while the session stays
 * open, so completion waits; once the session is gone it clears busy and runs nothing more.
 */
class CaptureCallback implements SessionStateListener {
    final CaptureRunnable runner;

    CaptureCallback(CaptureRunnable runner) {
        this.runner = runner;
    }

    @Override
    public void onStarted() {
        runner.owner.busy = false;
        Runnable done = runner.onComplete;
        if (done != null) {
            done.run();
        }
    }

    @Override
    public void onStopped() {
        PtpManager controller = runner.owner.controllerRef.get();
        if (controller != null && controller.isSessionOpen()) {
            controller.requestDeviceCallback(this);
        } else {
            runner.owner.busy = false;
        }
    }
}
