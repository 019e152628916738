/*
 * Receives connection start and stop, text messages, errors, warnings and device-info events.
 */
package com.ralrovik.ptpandroid;

public interface ConnectCallback {
    void start();
    void stop();
    void onMessage(String m);
    void onError(String m);
    void onWarning(String m);
    void onEvent(PtpDeviceInfo info);
}
