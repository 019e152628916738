/*
 * Sends a fixed operation through the owner's controllerRef with itself as listener, so each reply
 * repeats the cycle until status 8193 arrives or the controller is gone.
 */
package app.camera.control;

import com.ralrovik.ptpandroid.DevicePropListener;

class CallbackForwarder implements DevicePropListener
{
    final CanonLiveView owner;

    CallbackForwarder(final CanonLiveView owner) {
        this.owner = owner;
    }

    @Override
    public void onDevicePropChanged(final short n) {
        if (n == 8193 || owner.controllerRef.get() == null) {
            return;
        }
        owner.controllerRef.get().sendOperation((short)-28375, 1, this, true);
    }
}
