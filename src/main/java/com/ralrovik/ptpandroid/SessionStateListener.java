/*
 * Callback pair signalling that a session has started or has stopped.
 */
package com.ralrovik.ptpandroid;

public interface SessionStateListener {

  void onStarted();

  void onStopped();
}
