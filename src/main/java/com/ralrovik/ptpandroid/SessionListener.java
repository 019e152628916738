package com.ralrovik.ptpandroid;

import java.util.ArrayList;

/**
 * Callbacks a session uses to report object, store and property changes, and to send operations to
 * the device.
 */
public interface SessionListener {
    void onObjectAdded(int handle);
    void onObjectRemoved(int handle);
    void handleObjectRemoved(int handle);
    void onStoreChanged(int handle);
    void onPropertyChanged(String m, String deviceName);
    void sendOperationWithParam(short opCode, int object);
    void sendOperation(short opCode);
    void sendOperationWithParams(short opCode, ArrayList<Integer> params);
    void reset();
    void selectObject(int id);
    void open();
    void close();
    void refresh();
}
