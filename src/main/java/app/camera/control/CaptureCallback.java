package app.camera.control;

import com.ralrovik.ptpandroid.SessionStateListener;

/**
 * Clears busy and runs the completion once started. onStopped re-registers while the session stays
 * open, so completion waits.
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
        if (runner.owner.controllerRef.get() != null && runner.owner.controllerRef.get().isSessionOpen()) {
            runner.owner.controllerRef.get().requestDeviceCallback(this);
        }
    }
}
