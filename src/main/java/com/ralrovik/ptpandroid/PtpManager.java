package com.ralrovik.ptpandroid;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import app.camera.model.ServiceRegistry;
import app.exif.tiff.TiffReader;

/**
 * The program's hub: owns the session with the camera (UsbConnection for USB and PTP/IP,
 * NetConnection for the HTTP JSON-RPC camera), the property store, the object list and the
 * main-thread dispatch.
 *
 * SKELETON: the members that the files call, with their signatures; bodies are filled in by
 * the PTP work (issue 3) and the picture work (issue 7).
 */
public class PtpManager {

    // ---- queries (presenters, preview sources) ----
    public boolean isConnected() { return false; }
    public boolean isSessionOpen() { return isConnected(); }
    public boolean isOperationSupported(short op) { return false; }
    public boolean hasProp(short op) { return isOperationSupported(op); }
    public boolean isReadOnlySession() { return false; }
    public boolean isDofPreviewSupported() { return false; }
    public boolean supportsCapture() { return false; }
    public int getPropertyValue(short prop) { return -1; }
    public int getPropChoiceIndex(short prop) { return getPropertyValue(prop); }
    public int getPropertyElement(short prop, int index) { return 0; }
    public ArrayList<Integer> getAllowedValues(short prop) { return null; }
    public ArrayList<Integer> getPropList(short prop) { return getAllowedValues(prop); }
    public ArrayList<String> getPropOptions(short prop) { return null; }
    public String getPropString(short prop) { return null; }
    public TiffReader getPropDescriptor(short prop) { return null; }

    // ---- commands (async; the listener hears the PTP response code; null allowed) ----
    public void requestPropDescriptor(short prop, DevicePropListener listener) { }
    public void setDeviceProperty(short prop, int value, DevicePropListener listener) { }
    public void widgetSetChoice(short prop, int value, DevicePropListener listener) { setDeviceProperty(prop, value, listener); }
    public void setPropChoiceCallback(short prop, int value, DevicePropListener listener) { setDeviceProperty(prop, value, listener); }
    public void setDevicePropertyArray(short prop, int[] values, DevicePropListener listener) { }
    public void setPropNoArg(short op, DevicePropListener listener, boolean pollAfter) { }
    public void sendOperation(short op, int param, DevicePropListener listener, boolean pollAfter) { }
    public void setPropSingle(short op, int param, DevicePropListener listener, boolean pollAfter) { sendOperation(op, param, listener, pollAfter); }
    public void sendTwoParamOperation(short op, int param1, int param2, DevicePropListener listener, boolean pollAfter) { }
    public void setPropPair(short op, int param1, int param2, DevicePropListener listener, boolean pollAfter) { sendTwoParamOperation(op, param1, param2, listener, pollAfter); }
    public void capture(DevicePropListener listener) { }
    public void requestDeviceReset(DevicePropListener listener) { capture(listener); }
    public void requestDeviceCallback(SessionStateListener listener) { }
    public void requestCapture(DevicePropListener listener) { }
    public void requestRefresh(boolean liveViewOn) { }
    public void onPropEvent(short prop) { }
    public void awaitEvent(DevicePropListener listener) { }

    // ---- called by the sessions (UsbConnection, NetConnection) ----
    public void postToMain(Runnable task) { }
    public void postDelayed(int delayMillis, Runnable task) { }
    public void openSession(ConnectCallback callback, String endpoint, boolean usb) { }
    public void onDeviceConnected(PtpDeviceInfo info, ConnectCallback callback) { }
    public void getObjectName(short responseCode) { }
    public void notifyStringEventMain(String title, String message) { }
    public void disconnect() { }
    public void onPropValueSet(short prop, int value) { }
    public void onPropIntArray(short prop, int[] allowed) { }
    public void onPropListReceived(short prop, List<Integer> allowed) { }
    public void onPropArrayReceived(short prop, int[] values) { }
    public void setPropOptions(short prop, String current, List<String> options) { }

    // ---- objects (issue 7) ----
    public void requestObjectInfoThenAdd(int handle) { }
    public void onObjectRemoved(int handle) { }
    public void removeHandle(int handle) { onObjectRemoved(handle); }
    public void onObjectInfoFetched(int handle, PtpObjectInfo info) { }
    public void onObjectContentChanged(int handle) { }
    public void clearThumbQueue() { }
    public PtpObjectInfo getObjectInfo(int handle) { return null; }
    public boolean isObjectValid(int handle) { return false; }
    public Bitmap getBitmapFromCache(int handle) { return null; }
    public void requestPartialBytes(int handle, int offset, int length, DataListener listener) { }
    public static Bitmap decodeThumbnail(byte[] jpeg, int width, int height, int orientation) { return null; }
    public static double parseRational(String text) { return 0; }
    public static double roundTo(double value, int decimals) { return value; }

    // ---- Wi-Fi: the HTTP JSON-RPC camera (issue 6) ----
    PtpSession session;

    /** Connects the JSON-RPC camera on a worker thread; its NetConnection is the session. */
    public void connectRemoteApi(ServiceRegistry registry, ConnectCallback callback) {
        NetConnection net = new NetConnection(this);
        session = net;
        new Thread(() -> {
            if (net.connectCamera(registry, callback, null)) {
                net.initSession(registry, callback);
            }
        }).start();
    }

    /** Placeholder until the PTP/IP session is joined here: reaches the camera's PTP/IP port. */
    public void connectNetwork(InetAddress address, ConnectCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, 15740), 3000);
                main.post(callback::start);
            } catch (IOException e) {
                main.post(() -> callback.onMessage(""));
            }
        }).start();
    }
}
