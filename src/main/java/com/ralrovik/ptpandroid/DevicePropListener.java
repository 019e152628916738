/*
 * Callback that receives the code of a device property that changed.
 */
package com.ralrovik.ptpandroid;

public interface DevicePropListener {

  void onDevicePropChanged(short code);
}
