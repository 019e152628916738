package com.ralrovik.ptpandroid;

/**
 * Information specific to the device.
 */
public interface PtpDeviceInfo {
  boolean isOpen();

  String getManufacturer();

  String getModel();

  short[] getSupportedOperations();
}
