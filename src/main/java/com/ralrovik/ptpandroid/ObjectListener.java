package com.ralrovik.ptpandroid;

/**
 * Listener for objects added to or removed from the camera.
 */
public interface ObjectListener {

  void onObjectAdded(int handle, PtpObjectInfo info);

  void onObjectRemoved(int handle, PtpObjectInfo info);
}
