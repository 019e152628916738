/*
 * Receives session changes: objects added or removed, store and property changes, and notices,
 * plus calls to open, close, reset and refresh.
 */
package com.ralrovik.ptpandroid;

import java.util.ArrayList;

public interface SessionListener {
    void onObjectAdded(int handle);
    void onObjectRemoved(int handle);
    void handleObjectRemoved(int handle);
    void onStoreChanged(int handle);
    void onNotice(String title, String text);
    void onPropValueChanged(short prop, int value);
    void sendOperation(short opCode);
    void onPropListChanged(short prop, ArrayList<Integer> allowed);
    void reset();
    void selectObject(int id);
    void open();
    void close();
    void refresh();
}
