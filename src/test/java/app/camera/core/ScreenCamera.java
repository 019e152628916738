package app.camera.core;

import com.ralrovik.ptpandroid.DevicePropListener;
import com.ralrovik.ptpandroid.SessionStateListener;
import com.ralrovik.ptpandroid.PtpManager;

import java.util.ArrayList;
import java.util.HashMap;

import app.exif.tiff.TiffReader;

/**
 * Test double: a PtpManager that keeps property values and allowed lists, records each request
 * it is sent, answers OK and reports value changes to the screen.
 */
class ScreenCamera extends PtpManager {
    final HashMap<Short, Integer> values = new HashMap<>();
    final HashMap<Short, ArrayList<Integer>> lists = new HashMap<>();
    final HashMap<Short, ArrayList<String>> options = new HashMap<>();
    final ArrayList<String> sent = new ArrayList<>();
    MainActivity screen;

    ScreenCamera() {
        super(org.robolectric.RuntimeEnvironment.getApplication(), null, null);
    }

    ScreenCamera value(int prop, int value) {
        values.put((short) prop, value);
        return this;
    }

    private void answer(String request, DevicePropListener listener) {
        sent.add(request);
        if (listener != null) listener.onDevicePropChanged((short) 8193);
    }

    @Override public boolean isConnected() { return true; }
    @Override public boolean isOperationSupported(short op) { return true; }
    @Override public boolean isReadOnlySession() { return true; }
    @Override public int getPropertyValue(short prop) { return values.getOrDefault(prop, -1); }
    @Override public ArrayList<Integer> getAllowedValues(short prop) { return lists.get(prop); }
    @Override public ArrayList<String> getPropOptions(short prop) { return options.get(prop); }
    @Override public TiffReader getPropDescriptor(short prop) { return new TiffReader(new byte[] {0, 0, 0, 0, 1, 0, 0, 0}); }
    @Override public void requestPropDescriptor(short prop, DevicePropListener l) { answer("desc " + hex(prop), l); }

    @Override
    public void setDeviceProperty(short prop, int value, DevicePropListener l) {
        values.put(prop, value);
        answer("set " + hex(prop) + "=" + value, l);
        if (screen != null) screen.onCameraValue(prop, value);
    }

    @Override public void setPropNoArg(short op, DevicePropListener l, boolean poll) { answer("op " + hex(op), l); }
    @Override public void sendOperation(short op, int p, DevicePropListener l, boolean poll) { answer("op " + hex(op) + "(" + p + ")", l); }
    @Override public void sendTwoParamOperation(short op, int p1, int p2, DevicePropListener l, boolean poll) { answer("op " + hex(op) + "(" + p1 + "," + p2 + ")", l); }
    @Override public void capture(DevicePropListener l) { answer("capture", l); }
    @Override public void requestCapture(DevicePropListener l) { answer("liveview", l); }
    @Override public void requestDeviceCallback(SessionStateListener l) { l.onStarted(); }
    @Override public void onPropValueSet(short prop, int value) { values.put(prop, value); if (screen != null) screen.onCameraValue(prop, value); }

    static String hex(int code) {
        return Integer.toHexString(code & 0xFFFF).toUpperCase();
    }
}
