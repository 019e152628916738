/*
 * Runs one step after a release is accepted. When the owner's session is open it marks the owner
 * busy and registers a CaptureCallback, which later clears busy and runs onComplete. Otherwise it
 * does nothing.
 */
package app.camera.control;

import com.ralrovik.ptpandroid.SessionStateListener;

class CaptureRunnable implements Runnable {
    final ExposureController owner;
    final Runnable onComplete;

    CaptureRunnable(ExposureController owner, Runnable onComplete) {
        this.owner = owner;
        this.onComplete = onComplete;
    }

    @Override
    public void run() {
        if (owner.controllerRef.get() == null || !owner.controllerRef.get().isSessionOpen()) {
            return;
        }
        owner.busy = true;
        final SessionStateListener l = new CaptureCallback(this);
        owner.controllerRef.get().requestDeviceCallback(l);
    }
}
